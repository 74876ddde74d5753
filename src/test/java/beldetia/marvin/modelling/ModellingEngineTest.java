/*
 * Tests the parts of the 3D engine the clean relies on: option tokenizing and number formatting in
 * TextUtils and CleanArgs, the Tetrahedron classification, the Dreiding force field in Opt3D,
 * fragment optimisation, and MolecularDynamics. propanol supplies a small 2D molecule with
 * explicit hydrogens for the force field, fragment and dynamics tests. Seeded Random instances
 * make the coordinates the same on every run. dist gives the distance between two points or two
 * atoms.
 */
package beldetia.marvin.modelling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Random;

import org.junit.Test;

/** The rules the 3D engine rests on: option syntax, geometry, force field, dynamics. */
public class ModellingEngineTest {

  /** Propanol, drawn in 2D, with its hydrogens. */
  static Molecule propanol() {
    // The four heavy atoms are added before hydrogenize, so they keep indices 0 to 3 with oxygen
    // at 3.
    Molecule m = new Molecule();
    MolAtom[] a = {new MolAtom(6), new MolAtom(6), new MolAtom(6), new MolAtom(8)};
    for (int i = 0; i < a.length; i++) {
      // A zigzag in the plane: x steps by 1.3 and y alternates between 0 and 0.75.
      a[i].setXYZ(1.3 * i, i % 2 == 0 ? 0 : 0.75, 0);
      m.add(a[i]);
    }
    for (int i = 0; i < 3; i++)
      m.add(new MolBond(a[i], a[i + 1], 1));
    m.setDim(2);
    // Adds explicit hydrogens, giving C3H8O with 12 atoms.
    m.hydrogenize(true);
    return m;
  }

  @Test
  public void optionStringsAndNumberFormat() {
    // Braces give values after the name, square brackets a named option, and trailing text after
    // the braces is a further value.
    assertArrayEquals(new String[][] {{"S", "fast"}}, TextUtils.tokenizeOptions("S{fast}", null));
    assertArrayEquals(new String[][] {{"diag", "X", "0"}}, TextUtils.tokenizeOptions("[diag]{X}0", null));
    // 3.5 is centred in seven columns as two spaces, 3.5 and two spaces.
    assertEquals("  3.5  ", TextUtils.formatNumber(3.5));
    // three integer digits do not fit the seven-column layout: the number is left whole
    assertEquals(" 100.500", TextUtils.formatNumber(100.5));
    try {
      CleanArgs.parse(TextUtils.tokenizeOptions("[conformers]{many}", null));
      fail("a bad argument passed");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Bad clean option"));
    } finally {
      // Called in finally so it runs whether or not parse throws.
      CleanArgs.reset();
    }
  }

  @Test
  public void tetrahedronTellsSpatialFromPlanarAndMirrorImages() {
    // The origin and one point on each axis at distance 3 form a non-flat tetrahedron.
    double[][] t = {{0, 0, 0}, {3, 0, 0}, {0, 3, 0}, {0, 0, 3}};
    Tetrahedron th = new Tetrahedron(t);
    assertEquals(Tetrahedron.TYPE_3D, th.getType());
    double[][] mirror = {{0, 0, 0}, {3, 0, 0}, {0, 3, 0}, {0, 0, -3}};
    // Mirroring the fourth point through the z=0 plane must flip the sign of getGenP, so the
    // product of the two values is negative.
    assertTrue(th.getGenP() * th.getGenP(mirror) < 0);
    // The fourth point sits 0.2 above the plane of the other three, which is still classified as
    // planar.
    assertEquals(Tetrahedron.TYPE_PLANAR, new Tetrahedron(new double[][] {{0, 0, 0}, {3, 0, 0}, {0, 3, 0}, {3, 3, 0.2}}).getType());
  }

  @Test
  public void tetrahedronWithAPointNearAVertexIsSpatial() {
    // The fifth point lies within about 0.07 of the first point at the origin.
    double[][] g = {{0, 0, 0}, {6, 6, 2}, {6, 0, 0}, {0, 6, 0}, {0.04, 0.05, -0.015}};
    Tetrahedron th = new Tetrahedron(g);
    assertEquals(Tetrahedron.TYPE_3D, th.getType());
    assertEquals(3, th.getA4());
  }

  @Test
  public void forceFieldGradientMatchesTheEnergy() {
    myMolecule mm = new myMolecule(propanol(), null);
    Opt3D.Dreiding ff = new Opt3D.Dreiding(mm, null);
    Random r = new Random(3);
    // Random coordinates in [0, 3) for every atom, so the check is not limited to a relaxed
    // geometry.
    double[][] x = new double[mm.atomCount][3];
    for (double[] p : x)
      for (int k = 0; k < 3; k++)
        p[k] = 3 * r.nextDouble();
    double[][] g = new double[mm.atomCount][3];
    // With an array, energy also fills it with the analytic gradient; with null only the energy is
    // computed.
    ff.energy(x, g);
    for (int i = 0; i < mm.atomCount; i++)
      for (int k = 0; k < 3; k++) {
        // Central difference: each coordinate is moved by plus and minus 1e-6, and (E+ - E-) /
        // 2e-6 must match the gradient component; the coordinate is restored before the next one
        // is probed.
        double keep = x[i][k];
        x[i][k] = keep + 1e-6;
        double ep = ff.energy(x, null);
        x[i][k] = keep - 1e-6;
        double em = ff.energy(x, null);
        x[i][k] = keep;
        // The tolerance is 1e-4 absolute for small gradients and 1e-4 relative once the gradient
        // exceeds 1 in size.
        assertEquals((ep - em) / 2e-6, g[i][k], 1e-4 * Math.max(1, Math.abs(g[i][k])));
      }
  }

  @Test
  public void optimizedFragmentHasIdealBondsAndLowerEnergy() {
    myMolecule mm = new myMolecule(propanol(), null);
    int[] all = new int[mm.atomCount];
    for (int i = 0; i < all.length; i++)
      all[i] = i;
    // Every atom is part of the fragment and the second index array is empty.
    Fragment f = new Fragment(mm, all, new int[0]);
    double[][] c = new double[mm.atomCount][];
    // The coordinates are copied so the optimisation changes c and not mm.coord.
    for (int i = 0; i < mm.atomCount; i++)
      c[i] = mm.coord[i].clone();
    double before = f.calcDreiding(c);
    f.optimizeDreiding(c, 0.001);
    double after = f.calcDreiding(c);
    assertTrue(before + " -> " + after, after < before);
    // Atoms 0 and 1 are carbons and atoms 2 and 3 the C-O pair, so these are the ideal single bond
    // lengths within 0.03.
    assertEquals(1.53, dist(c[0], c[1]), 0.03);
    assertEquals(1.42, dist(c[2], c[3]), 0.03);
    assertEquals(0, f.checkSteric(c, null, 0.001, false, null, null));
    // nothing to remove from an empty conformer set
    MultiConformerImpl none = new MultiConformerImpl();
    f.removeDuplicates(none, null, 1.0, 0.1);
    assertEquals(0, none.getConfCount());
  }

  @Test
  public void dynamicsHoldsItsTemperatureAndRefusesBadSettings() throws Exception {
    Molecule m = propanol();
    Random r = new Random(1);
    for (int i = 0; i < m.getAtomCount(); i++)
      m.getAtom(i).setXYZ(m.getAtom(i).getX(), m.getAtom(i).getY(), 0.3 * r.nextDouble());
    m.setDim(3);
    MolecularDynamics md = new MolecularDynamics(m);
    md.setIntegrator("stabilizedvelocityverlet");
    md.setTemperature(300);
    md.setStepNo(200);
    md.setTimeStep("0.5");
    // 200 steps sampled every 50 give four stored frames.
    md.setSamplingInterval(50);
    // InitMD must run before RunMD, which returns the last frame.
    md.InitMD();
    Molecule last = md.RunMD();
    assertEquals(4, md.getFrames().size());
    // The kinetic temperature after the run must be within 1 K of the 300 K set.
    assertEquals(300, md.getKineticTemperature(), 1);
    assertTrue(dist(last.getAtom(0), m.getAtom(0)) > 0);
    try {
      md.setIntegrator("euler");
      fail();
    } catch (MDException e) {
      assertEquals("Unknown integrator: euler", e.getMessage());
    }
    try {
      md.setTimeStep("-1");
      fail();
    } catch (MDException e) {
      assertTrue(e.getMessage().startsWith("The time step"));
    }
  }

  /**
   * Euclidean distance between two three-element points.
   */
  static double dist(double[] a, double[] b) {
    return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
  }

  static double dist(MolAtom a, MolAtom b) {
    return dist(new double[] {a.getX(), a.getY(), a.getZ()}, new double[] {b.getX(), b.getY(), b.getZ()});
  }
}
