package beldetia.marvin.modules;

import static beldetia.marvin.modelling.linalg.GradientOptimization.dot;
import static beldetia.marvin.modelling.linalg.GradientOptimization.rms;

/**
 * The old optimizer of the 3D clean: nonlinear conjugate gradients (Polak-Ribiere, method 0
 * and the default) or steepest descent (method 1) with a backtracking line search, on an
 * Opt3D.MMOptimization function.
 */
public class Optimization {
  public static final int METHOD_CG = 0;
  public static final int METHOD_SD = 1;

  private final Opt3D.MMOptimization funct;
  private int maxIter = 3000;

  public Optimization(Opt3D.MMOptimization f) {
    funct = f;
  }

  public Opt3D.MMOptimization getFunct() {
    return funct;
  }

  /**
   * Minimizes until the gradient RMS falls below gtol and writes the result into the molecule.
   * @return true if converged
   */
  public boolean GradOpt(int method, double gtol) {
    int n = funct.getDimension();
    double[] x = funct.var.clone();
    double[] g = new double[n];
    double f = funct.f(x, g);
    double[] d = new double[n];
    for (int i = 0; i < n; i++)
      d[i] = -g[i];
    double[] gNew = new double[n];
    double[] xNew = new double[n];
    double step = 0.1;
    boolean converged = false;
    for (int it = 0; it < maxIter; it++) {
      if (rms(g) < gtol) {
        converged = true;
        break;
      }
      double slope = 0;
      for (int i = 0; i < n; i++)
        slope += d[i] * g[i];
      if (slope >= 0) {
        for (int i = 0; i < n; i++)
          d[i] = -g[i];
        slope = -dot(g, g);
      }
      double dn = Math.sqrt(dot(d, d));
      double a = Math.min(step, 0.3 / dn) * 2;
      double fNew;
      while (true) {
        for (int i = 0; i < n; i++)
          xNew[i] = x[i] + a * d[i];
        fNew = funct.f(xNew, gNew);
        if (fNew <= f + 1e-4 * a * slope || a * dn < 1e-10)
          break;
        a *= 0.5;
      }
      step = a;
      double beta = 0;
      if (method != METHOD_SD) {
        double num = 0;
        for (int i = 0; i < n; i++)
          num += gNew[i] * (gNew[i] - g[i]);
        beta = Math.max(0, num / dot(g, g));
      }
      for (int i = 0; i < n; i++)
        d[i] = -gNew[i] + beta * d[i];
      System.arraycopy(xNew, 0, x, 0, n);
      System.arraycopy(gNew, 0, g, 0, n);
      boolean stalled = Math.abs(f - fNew) < 1e-12;
      f = fNew;
      funct.update(x);
      if (stalled && rms(g) < 10 * gtol) {
        converged = rms(g) < gtol;
        break;
      }
    }
    funct.update(x);
    return converged;
  }
}
