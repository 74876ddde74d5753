/*
 * Checks the export-only name format by converting SMILES to systematic names with
 * toFormat("name"). namesStructures compares each expected name, followed by a newline, with the
 * output, and uses the SMILES as the failure message. A structure the naming engine does not
 * support makes toFormat throw IllegalArgumentException.
 */
package beldetia.marvin.io.formats.name;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import org.junit.Test;

public class NameExportTest {

    /**
     * Export ends each name with a newline, so expected values append one.
     */
    static String name(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles").toFormat("name");
    }

    @Test
    public void namesStructures() throws Exception {
        String[][] cases = {
            {"C", "methane"}, {"CC(C)C", "2-methylpropane"}, {"CCOCC", "ethoxyethane"},
            {"COc1ccccc1", "methoxybenzene"}, {"CSC", "(methylsulfanyl)methane"},
            {"[Na+].[Cl-]", "sodium chloride"}, {"C.CC", "ethane; methane"},
            {"c1cnc2sccc2c1", "thieno[2,3-b]pyridine"}, {"c1cc2ccsc2nc1C", "6-methylthieno[2,3-b]pyridine"},
            {"CC(C)COc1ccc(Cl)cc1", "1-chloro-4-(2-methylpropoxy)benzene"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1] + "\n", name(c[0]));
        }
    }

    @Test
    public void unsupportedStructureGivesEngineError() throws Exception {
        try {
            // Acetic acid is outside what the engine names, so the call must throw rather than
            // return any text.
            name("CC(=O)O");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot name the structure: Unsupported"));
        }
    }
}
