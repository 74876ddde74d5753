package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

public class CipLabelsTest {
    private static String[] labels(String smiles, int dim) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(dim, null);
        return MolPainter.cipLabels(m);
    }

    /** The stereo of the 2D wedges and of the 3D coordinates the cleaning gives. */
    @Test
    public void alanineIsSAndButeneIsE() throws Exception {
        String[] ala = labels("C[C@H](N)C(=O)O", 2);
        assertEquals("(S)", ala[1]);
        assertNull(ala[0]);
        assertEquals("(S)", labels("C[C@H](N)C(=O)O", 3)[1]);
        String[] butene = labels("C/C=C/C", 2);
        // 4 atoms, then bond 1 is the double bond
        assertEquals("(E)", butene[4 + 1]);
    }
}
