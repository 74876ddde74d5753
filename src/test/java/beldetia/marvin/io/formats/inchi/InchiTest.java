/*
 * Tests reading and writing InChI through MolImporter and toFormat, and the Inchi command-line
 * entry point. Export is checked on the identifier line, obtained with firstLine, together with
 * the AuxInfo line that follows it. Import is checked by writing read molecules back to InChI and
 * comparing identifier lines. The command-line tests write an input file into a temporary folder
 * and call Inchi.main with the input, output, log and problem file paths followed by options, then
 * read the output and problem files.
 */
package beldetia.marvin.io.formats.inchi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

public class InchiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The text up to the first newline, which is the InChI identifier line; the string must
     * contain a newline.
     */
    static String firstLine(String s) {
        return s.substring(0, s.indexOf('\n'));
    }

    @Test
    public void exportsStandardInchi() throws Exception {
        String[][] cases = {
            {"CCO", "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3"},
            {"c1ccccc1", "InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H"},
            {"C[C@H](N)C(=O)O", "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1"},
            {"[Na]", "InChI=1S/Na"}};
        for (String[] c : cases) {
            // The default InChI export writes the identifier line followed by an AuxInfo line.
            String inchi = MolImporter.importMol(c[0], "smiles").toFormat("inchi");
            assertEquals(c[1], firstLine(inchi));
            assertTrue(inchi.contains("\nAuxInfo=1/"));
        }
        // options reach the InChI library
        assertEquals(cases[0][1] + "\n", MolImporter.importMol("CCO", "smiles").toFormat("inchi:AuxNone"));
    }

    /** Molecules cleaned to 2D go out with coordinates in the AuxInfo and come back the same, stereo kept. */
    @Test
    public void inchiWithAuxInfoRoundTrip() throws Exception {
        // One stereocentre and one double bond, so both kinds of stereo must survive the round
        // trip.
        for (String smiles : new String[] {"C[C@@H](N)C(=O)O", "C/C=C/C"}) {
            Molecule m = MolImporter.importMol(smiles, "smiles");
            // The 2D clean gives coordinates, which the export writes into the AuxInfo /rC: layer.
            m.clean(2, null);
            String inchi = m.toFormat("inchi");
            assertTrue(inchi.contains("/rC:"));
            // The reread uses no format name, so the InChI text itself must be recognised;
            // identical identifier lines mean structure and stereo came back the same.
            assertEquals(firstLine(inchi), firstLine(MolImporter.importMol(inchi).toFormat("inchi")));
        }
    }

    /** InChI records, with or without AuxInfo, read back to the same structure and stereo. */
    @Test
    public void importsInchiRecords() throws Exception {
        String benzene = "InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H";
        String alanine = "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1";
        // Benzene has an AuxInfo line with atom, bond and coordinate layers and alanine has none,
        // so the reader must accept records both with and without AuxInfo.
        String text = benzene + "\nAuxInfo=1/0/N:1,2,6,3,5,4/E:(1,2,3,4,5,6)/rA:6nCCCCCC"
                      + "/rB:d1;s2;d3;s4;s1d5;/rC:;;;;;;\n" + alanine + "\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes("US-ASCII")));
        assertEquals("inchi", mi.getFormat());
        // Two records give exactly two molecules, and a third read returns null at the end.
        Molecule m1 = mi.read(), m2 = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals("C6H6", m1.getFormula());
        assertEquals(benzene, firstLine(m1.toFormat("inchi")));
        assertEquals("C3H7NO2", m2.getFormula());
        assertEquals(alanine, firstLine(m2.toFormat("inchi")));
        assertEquals("inchi", m2.getInputFormat());
        // InChI's hydrogen counts are kept where they are not the usual ones (a radical)
        assertEquals("InChI=1S/CH3/h1H3", firstLine(MolImporter.importMol("InChI=1S/CH3/h1H3").toFormat("inchi")));
    }

    /** -OutputSDF takes each InChI's coordinates from the AuxInfo after it, not from another record's. */
    @Test
    public void commandLineSdfPairsEachInchiWithItsAuxInfo() throws Exception {
        File in = tmp.newFile(), out = tmp.newFile(), log = tmp.newFile(), prb = tmp.newFile();
        // Methane has no AuxInfo, and the AuxInfo line after ethanol belongs to ethanol; the
        // reader must not pair methane with the ethanol coordinates.
        Files.write(in.toPath(), ("InChI=1S/CH4/h1H4\nInChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n"
                + "AuxInfo=1/0/N:1,2,3/rA:3nCCO/rB:s1;s2;/rC:.65,1.13,0;-.65,1.88,0;-1.95,1.13,0;\n").getBytes("US-ASCII"));
        Inchi.main(new String[] {in.getPath(), out.getPath(), log.getPath(), prb.getPath(), "-OutputSDF"});
        MolImporter mi = new MolImporter(new ByteArrayInputStream(Files.readAllBytes(out.toPath())));
        assertEquals("CH4", mi.read().getFormula());
        // The third ethanol atom has x of -1.95 in the /rC: layer, so this checks that the
        // coordinates came from the AuxInfo following ethanol.
        assertEquals(-1.95, mi.read().getAtom(2).getX(), 1e-6);
        mi.close();
    }

    @Test(expected = MolFormatException.class)
    public void malformedInchiIsFormatError() throws Exception {
        MolImporter.importMol("InChI=1S/C2H6O/c1-2-9");
    }

    /** The command line: molfile in, InChI out, nothing in the problem file. */
    @Test
    public void commandLineConvertsMolfile() throws Exception {
        File in = tmp.newFile("ethanol.mol"), out = tmp.newFile(), log = tmp.newFile(), prb = tmp.newFile();
        Files.write(in.toPath(), MolImporter.importMol("CCO", "smiles").toFormat("mol").getBytes("US-ASCII"));
        Inchi.main(new String[] {in.getPath(), out.getPath(), log.getPath(), prb.getPath(),
                                 "-NoLabels", "-AuxNone", "-Key"});
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\nInChIKey=LFQSCWFLJHTTHZ-UHFFFAOYSA-N\n",
                     new String(Files.readAllBytes(out.toPath()), "US-ASCII"));
        assertEquals(0, prb.length());
        // a text that is no molfile: a line in the problem file, nothing in the output
        Files.write(in.toPath(), "not a molfile\n".getBytes("US-ASCII"));
        // The same output and problem files are reused; their lengths after this run show the
        // earlier content was replaced.
        Inchi.main(new String[] {in.getPath(), out.getPath(), log.getPath(), prb.getPath()});
        assertEquals(0, out.length());
        assertTrue(new String(Files.readAllBytes(prb.toPath()), "US-ASCII").startsWith("Error in structure #1"));
        in.delete();
        // With the input file deleted, the problem file holds only a message naming the missing
        // path.
        Inchi.main(new String[] {in.getPath(), out.getPath(), log.getPath(), prb.getPath()});
        assertEquals("Cannot open input file " + in + "\n", new String(Files.readAllBytes(prb.toPath()), "US-ASCII"));
    }
}
