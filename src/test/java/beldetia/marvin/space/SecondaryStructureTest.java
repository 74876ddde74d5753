/*
 * Builds a small PDB text in memory and reads it through MolImporter. It wraps the resulting
 * MacroMolecule in a MacroMoleculeComponent and a SecondaryStructureComponent, then checks the one
 * RibbonVisualizer that results. pdb(boolean) is the only data source, and read then ribbon are
 * the shared steps each test runs in that order. ribbon fails unless exactly one ribbon visualizer
 * is built. The tests cover label positions and colours, the helix and coil section masks,
 * shortened HELIX and SHEET lines, the cardinal spline, and the all-coil case with no secondary
 * structure records.
 */
package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.pdb.PDBImport;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.Molecule;

import java.util.Iterator;

import org.junit.Test;

/**
 * A C-alpha-only peptide of 8 residues, helix 2-4 and sheet 6-8, read from PDB text and drawn
 * as secondary structure, checked without a GL context.
 */
public class SecondaryStructureTest {
    /**
     * Default text with the HELIX and SHEET records; tests that need other records edit this
     * string or call pdb(false).
     */
    static final String PDB = pdb(true);

    /**
     * With ss false the HELIX and SHEET lines are left out, so the same eight C-alphas carry no
     * secondary structure.
     */
    static String pdb(boolean ss) {
        StringBuilder sb = new StringBuilder(
            "HEADER    TEST PEPTIDE                            17-DEC-26   1TST\n"
            + "TITLE     EIGHT RESIDUES\nEXPDTA    THEORETICAL MODEL\n");
        if (ss) {
            sb.append("HELIX    1   1 ALA A    2  ALA A    4  1\n"
                      + "SHEET    1   A 1 VAL A   6  VAL A   8  0\n");
        }
        // C-alpha k sits at x = 3.8k, so residue 2 is at 7.6 and residue 6 at 22.8. y is 0.5 for
        // odd k and 0 for even k through the integer k % 2, so the chain zigzags instead of lying
        // on a line. Residues 1 to 4 are ALA and 5 to 8 VAL, matching the record ranges.
        for (int k = 1; k <= 8; k++) {
            sb.append(String.format("ATOM  %5d  CA  %s A%4d    %8.3f%8.3f%8.3f  1.00%6.2f           C%n",
                                    k, k < 5 ? "ALA" : "VAL", k, 3.8 * k, k % 2 * 0.5, 0.0, 10.0 + k));
        }
        // A single water after the chain gives the ninth atom counted by the first test.
        sb.append("HETATM    9  O   HOH A 101       0.000   5.000   0.000  1.00 30.00           O\nEND\n");
        return sb.toString();
    }

    static Molecule read(String text) throws Exception {
        MolImporter mi = new MolImporter(MSpaceEasy.getMolInputStream(text));
        // Fails early if the text is not detected as PDB, before any reading is done.
        assertEquals("pdb", mi.getFormat());
        return mi.read();
    }

    static RibbonVisualizer ribbon(Molecule mol) {
        MacroMoleculeComponent mmc = new MacroMoleculeComponent(
            (MacroMolecule) mol.getPropertyObject(PDBImport.MACROMOLECULE));
        SecondaryStructureComponent ssc = new SecondaryStructureComponent(mmc);
        assertEquals(1, ssc.rvisualizers.size());
        return (RibbonVisualizer) ssc.rvisualizers.get(0);
    }

    @Test
    public void pdbPeptideGivesLabelsSplineAndMasks() throws Exception {
        Molecule mol = read(PDB);
        assertEquals(9, mol.getAtomCount());
        MacroMolecule mm = (MacroMolecule) mol.getPropertyObject(PDBImport.MACROMOLECULE);
        assertEquals("1TST", mm.getName());
        assertEquals("EIGHT RESIDUES", mm.getTitle());
        RibbonVisualizer rv = ribbon(mol);

        // label data: one per helix and sheet, at its first C-alpha, in the doubled type color
        ComponentElement[] labels = rv.getLabelInformation("SecondaryStructure");
        assertEquals(2, labels.length);
        assertEquals("Helix 1", labels[0].getDescription());
        // 7.6 is the x of residue 2, where the helix starts.
        assertEquals(7.6f, labels[0].getCoordinates()[0], 1e-4);
        assertEquals(2 * Colors.getSecondaryTypeColor(2)[0], labels[0].getColor().getRed());
        assertEquals("Sheet A 1", labels[1].getDescription());
        // 22.8 is the x of residue 6, where the sheet starts.
        assertEquals(22.8f, labels[1].getCoordinates()[0], 1e-4);
        assertEquals(0, rv.getLabelInformation("Other").length);

        // masks: the helix tube covers residue 3 only (margins of one residue), the coil tube
        // leaves out the helix core and the sheet
        for (int i = 0; i <= 70; i++) {
            // With these arguments only i from 20 to 29 passes; every other probe from 0 to 70
            // must be rejected.
            assertEquals("helix " + i, i >= 20 && i < 30, rv.helixVisualizer.generableSection(i, 10, 10));
        }
        // One probe in each ten-step stretch: 15 and 45 must be coil, 25 lies in the helix window
        // tested above, and 55 lies in the stretch the coil tube leaves to the sheet.
        assertTrue(rv.cartoonOtherVisualizer.generableSection(15, 10, 10));
        assertTrue(!rv.cartoonOtherVisualizer.generableSection(25, 10, 10));
        assertTrue(rv.cartoonOtherVisualizer.generableSection(45, 10, 10));
        assertTrue(!rv.cartoonOtherVisualizer.generableSection(55, 10, 10));
    }

    @Test
    public void linesCutAfterTheEndResidueReadAsPadded() throws Exception {
        // Cuts the HELIX line right after its end residue 4 and the SHEET line right after its end
        // residue 8. It also inserts a TURN record before the fifth ATOM line.
        String text = PDB.replace("  4  1\n", "  4\n").replace("  8  0\n", "  8\n")
            .replace("ATOM      5", "TURN     1  T1 ALA A   4  VAL A   5\nATOM      5");
        ComponentElement[] labels = ribbon(read(text)).getLabelInformation("SecondaryStructure");
        // Still two labels: the turn adds none, and the shortened lines keep their descriptions.
        assertEquals(2, labels.length);
        assertEquals("Helix 1", labels[0].getDescription());
        assertEquals("Sheet A 1", labels[1].getDescription());
    }

    @Test
    public void cardinalSplinePassesThroughControlPoints() throws Exception {
        RibbonVisualizer rv = ribbon(read(PDB));
        // Four control points give three spans; the vectors are int values that GeomCalc creates
        // and reads back.
        int[] cp = {GeomCalc.newVector(0, 0, 0), GeomCalc.newVector(1, 2, 0), GeomCalc.newVector(3, 2, 1),
                    GeomCalc.newVector(4, 0, 1)};
        // CardinalSpline is an inner class, so it is created on the visualizer instance.
        SecondaryStructureVisualizer.CardinalSpline s = rv.new CardinalSpline(cp);
        int[] curve = s.getCurve();
        int[] tangents = s.getTangents();
        // 31 = 3 spans of 10 steps plus the end point, so control point k lands at curve index 10k
        // and its tangent x at index 10 is 0.375 * 3 = 1.125.
        assertEquals(31, curve.length);
        for (int k = 0; k < 4; k++) {
            assertEquals(GeomCalc.getX(cp[k]), GeomCalc.getX(curve[10 * k]), 1e-5);
            assertEquals(GeomCalc.getY(cp[k]), GeomCalc.getY(curve[10 * k]), 1e-5);
        }
        // tangent at a control point: 0.375 (P[k+1] - P[k-1]); the first point is doubled
        assertEquals(0.375 * (3 - 0), GeomCalc.getX(tangents[10]), 1e-5);
        // At the first point P[-1] is taken as P[0], giving 0.375 * 1 = 0.375 for x and 0.375 * 2
        // = 0.75 for y.
        assertEquals(0.375 * (1 - 0), GeomCalc.getX(tangents[0]), 1e-5);
        assertEquals(0.375 * (2 - 0), GeomCalc.getY(tangents[0]), 1e-5);
    }

    @Test
    public void withoutSecondaryStructureRecordsAllIsCoil() throws Exception {
        Molecule mol = read(pdb(false));
        MacroMolecule mm = (MacroMolecule) mol.getPropertyObject(PDBImport.MACROMOLECULE);
        MacroMoleculeComponent mmc = new MacroMoleculeComponent(mm);
        // The iterator yields the polymer visualizer first and a molecule visualizer second, which
        // must have a bounding box even with no secondary structure.
        Iterator it = mmc.getComponentIterator();
        assertTrue(it.next() instanceof PolymerVisualizer);
        assertNotNull(((MoleculeVisualizer) it.next()).getBoundingBox());
        RibbonVisualizer rv = ribbon(mol);
        // No records means no labels; at every fifth probe the helix mask is off and the coil mask
        // is on.
        assertEquals(0, rv.getLabelInformation("SecondaryStructure").length);
        for (int i = 0; i <= 70; i += 5) {
            assertTrue(!rv.helixVisualizer.generableSection(i, 10, 10));
            assertTrue(rv.cartoonOtherVisualizer.generableSection(i, 10, 10));
        }
    }
}
