/*
 * Runs the cxcalc entry point in-process and checks what it prints. cxcalc swaps System.out and
 * System.err for byte buffers around Calculator.main and restores them in finally, so later tests
 * print normally even when main throws. run keeps the two captured strings in out and err for the
 * assertions after it. The tests cover help texts, per-molecule licence failures, table and SDF
 * output files, and the messages given for option mistakes.
 */
package beldetia.marvin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * cxcalc driven through main, as from the command line.
 */
public class CalculatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;
    private String err;

    private void run(String... args) throws Exception {
        String[] r = cxcalc(args);
        out = r[0];
        err = r[1];
    }

    /** Runs cxcalc's main; returns what it wrote to stdout and to stderr. */
    public static String[] cxcalc(String... args) throws Exception {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffers before they are turned into
        // strings.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Calculator.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    public void helpListsTheCalculations() throws Exception {
        run();
        assertTrue(out.contains("Available calculations:"));
        assertTrue(out.contains("Protonation"));
        assertTrue(out.contains("majormicrospecies, majorms"));
        run("-h");
        assertTrue(out.contains("Available calculations:"));
        // Options with no calculation name end with an error on stderr.
        run("-o", "x.txt");
        assertTrue(err.startsWith("Calculation name is not found."));
    }

    @Test
    public void pluginHelpShowsItsOptions() throws Exception {
        run("majorms", "-h");
        assertTrue(out.contains("Calculator plugin: majorms."));
        assertTrue(out.contains("-H, --pH"));
        assertTrue(out.contains("cxcalc majorms -H 2"));
        // a "\n" in a help text continues on an aligned line
        run("MajorMicrospecies", "--help");
        // The continuation line is expected to start with four spaces after the platform line
        // separator.
        assertTrue(out.contains("microspecies distribution" + System.lineSeparator() + "    "));
    }

    @Test
    public void calculationStopsAtTheLicenceCheckForEachMolecule() throws Exception {
        run("-N", "h", "CC(=O)O", "majorms", "-H", "2", "NCCCCN");
        // One input before the calculation name and one after it are both read, and each gives its
        // index, a tab and an empty result.
        assertEquals("1\t" + System.lineSeparator() + "2\t" + System.lineSeparator(), out);
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the occurrences: one licence message per molecule.
        assertEquals(2, err.split("No valid licence for Protonation Plugin Group", -1).length - 1);
        // A tab followed by at and a space is how a printed stack-trace frame begins.
        assertFalse(err.contains("\tat "));
    }

    @Test
    public void sdfOutputToFileWithIdsAndTags() throws Exception {
        File in = tmp.newFile("in.smi");
        Files.write(in.toPath(), "CCO\nNCC(=O)O\n".getBytes());
        File table = new File(tmp.getRoot(), "t.txt");
        run("-i", "smiles", "-o", table.getPath(), in.getPath(), "majorms");
        String t = new String(Files.readAllBytes(table.toPath()));
        // The table header starts with the input column and the calculation's column, and each
        // failure is named on stderr together with its molecule.
        assertTrue(t, t.startsWith("smiles\tmajor-ms"));
        assertTrue(t, t.contains("NCC(=O)O\t"));
        assertTrue(err, err.contains("NCC(=O)O\tmajorms: beldetia.license.LicenseException"));
        File sdf = new File(tmp.getRoot(), "o.sdf");
        run("-S", "-t", "MS", "-o", sdf.getPath(), in.getPath(), "majorms");
        String s = new String(Files.readAllBytes(sdf.toPath()));
        // Two $$$$ separators mean one record per input, even though neither calculation
        // succeeded.
        assertEquals(2, s.split("\\$\\$\\$\\$", -1).length - 1);
        assertFalse("a refused calculation leaves its tag unset", s.contains("<MS>"));
    }

    @Test
    public void userMistakesGiveAMessageNotAStackTrace() throws Exception {
        run("-x", "majorms", "CCO");
        assertEquals("Error: unknown option: -x", err.trim());
        run("majorms", tmp.getRoot().getPath() + "/missing.sdf");
        // A missing input file is reported as a one-line error.
        assertTrue(err, err.startsWith("Error: "));
        assertFalse(err, err.contains("\tat "));
        // -M takes only true/false, so CCO stays an input and the distribution lacks its pH
        run("majormicrospecies", "-M", "CCO");
        assertEquals("Error: No pH is set for microspecies distribution.", err.trim());
        run("-S", "-M", "majorms", "CCO");
        // -S and -M ask for two output formats at once, and that combination is refused.
        assertEquals("Options --sdf-output and --mrv-output are mutually exclusive.", err.trim());
    }
}
