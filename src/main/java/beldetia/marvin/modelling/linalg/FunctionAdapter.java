package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;

import java.util.function.BooleanSupplier;

/**
 * The force-field energy of a myMolecule as a function of its flattened coordinates
 * (x[3*atom+k]), for GradientOptimization.
 */
public class FunctionAdapter {
  private final myMolecule mol;
  private Opt3D.Dreiding dreiding;
  private BooleanSupplier canceller;

  public FunctionAdapter(myMolecule m) {
    mol = m;
  }

  public myMolecule getMyMol() {
    return mol;
  }

  /** Drops the force field; it is set up again from the molecule on the next evaluation. */
  public void invalidate() {
    dreiding = null;
  }

  Opt3D.Dreiding getDreiding() {
    if (dreiding == null)
      dreiding = new Opt3D.Dreiding(mol, null);
    return dreiding;
  }

  public void clearDreidingCorrupted() {
    getDreiding().clearCorrupted();
  }

  public void setCanceller(BooleanSupplier c) {
    canceller = c;
  }

  public boolean isCancelled() {
    return canceller != null && canceller.getAsBoolean();
  }

  public int getDimension() {
    return 3 * mol.atomCount;
  }

  /** The molecule's coordinates, flattened. */
  public double[] getVariables() {
    double[] x = new double[3 * mol.atomCount];
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        x[3 * i + k] = mol.coord[i][k];
    return x;
  }

  public void setVariables(double[] x) {
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        mol.coord[i][k] = x[3 * i + k];
  }

  /** The energy at x; with g given, the gradient is written into it. */
  public double value(double[] x, double[] g) {
    double[][] c = new double[mol.atomCount][3];
    for (int i = 0; i < mol.atomCount; i++)
      for (int k = 0; k < 3; k++)
        c[i][k] = x[3 * i + k];
    double[][] gr = g == null ? null : new double[mol.atomCount][3];
    double e = getDreiding().energy(c, gr);
    if (g != null)
      for (int i = 0; i < mol.atomCount; i++)
        for (int k = 0; k < 3; k++)
          g[3 * i + k] = gr[i][k];
    return e;
  }
}
