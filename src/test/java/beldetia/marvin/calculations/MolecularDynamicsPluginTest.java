/*
 * Runs the cxcalc molecular dynamics command through CalculatorTest.cxcalc and checks its printed
 * trajectory. Each call to run replaces the shared out and err fields, so every assertion reads
 * the output of the most recent run. The first test reads SDF frames back as molecules and checks
 * their count, TIME tags, movement and bond length; it then checks the SMILES output and an
 * unknown integrator. The second test checks that -S puts all frames into one SDF tag.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.CalculatorTest;
import beldetia.struc.Molecule;

import org.junit.Test;

/** cxcalc's molecular dynamics, run as from the command line. */
public class MolecularDynamicsPluginTest {
  /**
   * Standard output and standard error of the last run; err is used as the failure message so a
   * failing check shows what cxcalc reported.
   */
  private String out, err;

  /**
   * Index 0 of the returned pair is standard output and index 1 is standard error.
   */
  private void run(String... args) throws Exception {
    String[] r = CalculatorTest.cxcalc(args);
    out = r[0];
    err = r[1];
  }

  @Test
  public void framesOfTheTrajectoryInTheChosenFormat() throws Exception {
    // 200 steps sampled every 50 give frames at steps 50, 100, 150 and 200, which is four SDF
    // records.
    run("moleculardynamics", "-n", "200", "-l", "50", "-T", "350", "-f", "sdf", "CCO");
    // Splits on each line that is exactly $$$$ followed by a line break; the trailing empty piece
    // after the last separator is dropped by String.split, so four records stay four.
    String[] records = out.split("(?m)^\\$\\$\\$\\$\\R");
    assertEquals(err, 4, records.length);
    Molecule first = MolImporter.importMol(records[0], "sdf");
    Molecule last = MolImporter.importMol(records[3], "sdf");
    // CCO has 3 heavy atoms and 6 hydrogens, so 9 atoms means the frames carry explicit hydrogens.
    assertEquals(9, first.getAtomCount()); // with its hydrogens
    assertEquals("50.0", first.getProperty("TIME"));
    assertEquals("200.0", last.getProperty("TIME"));
    // Atom 0 must have moved between the first and last frame, otherwise the dynamics did not
    // advance.
    assertNotEquals(first.getAtom(0).getX(), last.getAtom(0).getX(), 1e-6);
    // The three-dimensional distance between atoms 0 and 1 in the last frame, built from two
    // nested hypot calls: the C-C bond must stay near 1.53 within 0.15 after 200 steps.
    double cc = Math.hypot(Math.hypot(last.getAtom(0).getX() - last.getAtom(1).getX(), last.getAtom(0).getY() - last.getAtom(1).getY()),
                           last.getAtom(0).getZ() - last.getAtom(1).getZ());
    assertEquals(1.53, cc, 0.15);

    run("moleculardynamics", "-n", "20", "-l", "10", "-f", "smiles", "CC");
    // 20 steps sampled every 10 give two frames, printed as two whitespace-separated SMILES
    // strings.
    assertEquals(2, out.trim().split("\\s+").length);

    run("moleculardynamics", "-i", "euler", "CCO");
    assertTrue(err, err.contains("Unknown integrator: euler"));
  }

  @Test
  public void sdfTagHoldsEachFrameWithItsCoordinates() throws Exception {
    // -S comes before the plugin name and makes the output the input molecule in SDF with the
    // result stored in a MOLECULARDYNAMICS tag.
    run("-S", "moleculardynamics", "-n", "20", "-l", "10", "CC");
    // The tag value holds one line for each frame; 20 steps sampled every 10 give two lines.
    String[] frames = MolImporter.importMol(out, "sdf").getProperty("MOLECULARDYNAMICS").split("\\R");
    assertEquals(err, 2, frames.length);
    // Different lines show that each frame carries its own coordinates.
    assertNotEquals(frames[0], frames[1]);
  }
}
