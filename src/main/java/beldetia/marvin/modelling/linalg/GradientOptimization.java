/*
 * Minimizes the function's energy from the molecule's current coordinates with limited-memory
 * BFGS. The largest coordinate move per step is capped at 0.3, and the step is halved until it
 * decreases the energy enough. The loop ends on convergence, cancellation, maxIter or a stall, and
 * the last point is written back to the molecule.
 */
package beldetia.marvin.modelling.linalg;

/**
 * Limited-memory BFGS minimization with a backtracking line search. It starts from the
 * function's molecule coordinates and leaves the last point there.
 */
public class GradientOptimization {
  private final FunctionAdapter funct;
  private double gradientRMSLimit = 0.01;
  private double finishGradientRMSLimit = 0.01;
  private int verboseLevel = 0;
  private int maxIter = 2000;
  private double lastEnergy;
  private int memory = 8;

  public GradientOptimization(FunctionAdapter f) {
    funct = f;
  }

  public FunctionAdapter getFunction() {
    return funct;
  }

  public void setGradientRMSLimit(double d) {
    gradientRMSLimit = d;
  }

  public void setFinishGradientRMSLimit(double d) {
    finishGradientRMSLimit = d;
  }

  public void setVerboseLevel(int v) {
    verboseLevel = v;
  }

  public double getEnergy() {
    return lastEnergy;
  }

  /** @return true if the gradient RMS fell below the limit */
  public boolean run() {
    int n = funct.getDimension();
    // The stricter of the two limits decides convergence.
    double limit = Math.min(gradientRMSLimit, finishGradientRMSLimit);
    double[] x = funct.getVariables();
    double[] g = new double[n];
    double f = funct.value(x, g);
    // s, y and rho form a ring buffer. head is the next slot to write and stored is the number of
    // valid pairs, so with memory 8 the ninth pair overwrites slot 0.
    double[][] s = new double[memory][], y = new double[memory][];
    double[] rho = new double[memory];
    int stored = 0, head = 0;
    double[] xNew = new double[n], gNew = new double[n], d = new double[n];
    boolean converged = false;
    int it = 0;
    for (; it < maxIter; it++) {
      if (rms(g) < limit) {
        converged = true;
        break;
      }
      if (funct.isCancelled())
        break;
      // two-loop recursion for d = -H g
      System.arraycopy(g, 0, d, 0, n);
      double[] alpha = new double[memory];
      for (int k = 0; k < stored; k++) {
        // Walks from the newest pair to the oldest. For example, head 2 with stored 3 visits slots
        // 1, 0 and 7.
        int m = (head - 1 - k + memory) % memory;
        alpha[m] = rho[m] * dot(s[m], d);
        axpy(-alpha[m], y[m], d);
      }
      if (stored > 0) {
        int m = (head - 1 + memory) % memory;
        // Scales the starting inverse Hessian by s·y / y·y of the newest pair.
        double gamma = dot(s[m], y[m]) / dot(y[m], y[m]);
        for (int i = 0; i < n; i++)
          d[i] *= gamma;
      }
      for (int k = stored - 1; k >= 0; k--) {
        int m = (head - 1 - k + memory) % memory;
        double beta = rho[m] * dot(y[m], d);
        axpy(alpha[m] - beta, s[m], d);
      }
      for (int i = 0; i < n; i++)
        d[i] = -d[i];
      double slope = dot(d, g);
      // A direction that does not descend is replaced by the negative gradient, and the memory is
      // dropped.
      if (slope >= 0) {
        for (int i = 0; i < n; i++)
          d[i] = -g[i];
        slope = -dot(g, g);
        stored = 0;
      }
      // no atom moves more than 0.3 A in one step
      double maxMove = 0;
      for (int i = 0; i < n; i++)
        maxMove = Math.max(maxMove, Math.abs(d[i]));
      // For example, a largest component of 1.2 gives a starting step of 0.25.
      double a = maxMove > 0.3 ? 0.3 / maxMove : 1.0;
      double fNew;
      while (true) {
        for (int i = 0; i < n; i++)
          xNew[i] = x[i] + a * d[i];
        fNew = funct.value(xNew, gNew);
        // Sufficient decrease with constant 1e-4. slope is negative, so the bound lies below f.
        if (fNew <= f + 1e-4 * a * slope)
          break;
        a *= 0.5;
        // Halving stops once the move is negligible, and fNew may then still exceed f.
        if (a * maxMove < 1e-12)
          break;
      }
      // With an empty memory there is no other direction to try, so the search ends. Otherwise the
      // same point is retried along the negative gradient.
      if (fNew > f) {
        // no descent along d: fall back to steepest descent memory-free
        if (stored == 0)
          break;
        stored = 0;
        continue;
      }
      double[] sk = new double[n], yk = new double[n];
      for (int i = 0; i < n; i++) {
        sk[i] = xNew[i] - x[i];
        yk[i] = gNew[i] - g[i];
      }
      double sy = dot(sk, yk);
      // Pairs without positive curvature are skipped, so every rho stays finite and positive.
      if (sy > 1e-12) {
        s[head] = sk;
        y[head] = yk;
        rho[head] = 1 / sy;
        head = (head + 1) % memory;
        stored = Math.min(stored + 1, memory);
      }
      System.arraycopy(xNew, 0, x, 0, n);
      System.arraycopy(gNew, 0, g, 0, n);
      f = fNew;
    }
    // Also checks the gradient after the last accepted step when the loop ends by maxIter.
    if (rms(g) < limit)
      converged = true;
    lastEnergy = f;
    funct.setVariables(x);
    if (verboseLevel > 1)
      System.err.println("Optimization: " + it + " steps, E=" + f + " grms=" + rms(g) + (converged ? "" : " (not converged)"));
    return converged;
  }

  static void axpy(double a, double[] x, double[] y) {
    for (int i = 0; i < x.length; i++)
      y[i] += a * x[i];
  }

  public static double dot(double[] a, double[] b) {
    double r = 0;
    for (int i = 0; i < a.length; i++)
      r += a[i] * b[i];
    return r;
  }

  /** The root mean square of the entries. */
  public static double rms(double[] g) {
    return g.length == 0 ? 0 : Math.sqrt(dot(g, g) / g.length);
  }
}
