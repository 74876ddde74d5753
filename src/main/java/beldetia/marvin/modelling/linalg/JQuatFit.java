package beldetia.marvin.modelling.linalg;

/**
 * Least-squares superposition of coordinate sets on a reference by the quaternion method
 * (Horn): the best rotation is the eigenvector of the largest eigenvalue of a 4x4 matrix.
 */
public class JQuatFit {
  private final double[][] ref;
  private double[][] lastFit;

  public JQuatFit(double[][] ref) {
    this.ref = ref;
  }

  /**
   * Superposes other on the reference using the pairs (pairs[0][i] in the reference with
   * pairs[1][i] in other; all atoms in order when pairs is null).
   * @return the RMS deviation of the paired atoms after the fit
   */
  public double quatfit(double[][] other, int[][] pairs) {
    int[] p0 = pairs == null ? null : pairs[0];
    int[] p1 = pairs == null ? null : pairs[1];
    int n = p0 == null ? Math.min(ref.length, other.length) : p0.length;
    if (n == 0)
      return 0;
    double[] cr = new double[3], co = new double[3];
    for (int i = 0; i < n; i++)
      for (int k = 0; k < 3; k++) {
        cr[k] += ref[p0 == null ? i : p0[i]][k] / n;
        co[k] += other[p1 == null ? i : p1[i]][k] / n;
      }
    double[][] s = new double[3][3];
    for (int i = 0; i < n; i++) {
      double[] a = ref[p0 == null ? i : p0[i]], b = other[p1 == null ? i : p1[i]];
      for (int j = 0; j < 3; j++)
        for (int k = 0; k < 3; k++)
          s[j][k] += (b[j] - co[j]) * (a[k] - cr[k]);
    }
    double[][] q = {
      {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
      {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
      {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
      {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
    double[] quat = largestEigenvector(q);
    double[][] r = rotation(quat);
    lastFit = new double[other.length][3];
    for (int i = 0; i < other.length; i++)
      for (int j = 0; j < 3; j++) {
        double v = 0;
        for (int k = 0; k < 3; k++)
          v += r[j][k] * (other[i][k] - co[k]);
        lastFit[i][j] = v + cr[j];
      }
    double sum = 0;
    for (int i = 0; i < n; i++) {
      double[] a = ref[p0 == null ? i : p0[i]], b = lastFit[p1 == null ? i : p1[i]];
      for (int k = 0; k < 3; k++)
        sum += (a[k] - b[k]) * (a[k] - b[k]);
    }
    return Math.sqrt(sum / n);
  }

  /** All atoms of the set given to the last quatfit, moved onto the reference. */
  public double[][] getFittedCoordinates() {
    return lastFit;
  }

  private static double[][] rotation(double[] q) {
    double a = q[0], b = q[1], c = q[2], d = q[3];
    return new double[][] {
      {a * a + b * b - c * c - d * d, 2 * (b * c - a * d), 2 * (b * d + a * c)},
      {2 * (b * c + a * d), a * a - b * b + c * c - d * d, 2 * (c * d - a * b)},
      {2 * (b * d - a * c), 2 * (c * d + a * b), a * a - b * b - c * c + d * d}};
  }

  /** Jacobi rotations on a symmetric 4x4 matrix; returns the unit eigenvector of the largest eigenvalue. */
  static double[] largestEigenvector(double[][] m0) {
    double[][] a = new double[4][4];
    double[][] v = new double[4][4];
    for (int i = 0; i < 4; i++) {
      a[i] = m0[i].clone();
      v[i][i] = 1;
    }
    for (int sweep = 0; sweep < 50; sweep++) {
      double off = 0;
      for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 4; j++)
          off += a[i][j] * a[i][j];
      if (off < 1e-22)
        break;
      for (int p = 0; p < 4; p++)
        for (int r = p + 1; r < 4; r++) {
          if (Math.abs(a[p][r]) < 1e-300)
            continue;
          double theta = (a[r][r] - a[p][p]) / (2 * a[p][r]);
          double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
          if (theta == 0)
            t = 1;
          double c = 1 / Math.sqrt(t * t + 1), s = t * c;
          for (int k = 0; k < 4; k++) {
            double akp = a[k][p], akr = a[k][r];
            a[k][p] = c * akp - s * akr;
            a[k][r] = s * akp + c * akr;
          }
          for (int k = 0; k < 4; k++) {
            double apk = a[p][k], ark = a[r][k];
            a[p][k] = c * apk - s * ark;
            a[r][k] = s * apk + c * ark;
          }
          for (int k = 0; k < 4; k++) {
            double vkp = v[k][p], vkr = v[k][r];
            v[k][p] = c * vkp - s * vkr;
            v[k][r] = s * vkp + c * vkr;
          }
        }
    }
    int best = 0;
    for (int i = 1; i < 4; i++)
      if (a[i][i] > a[best][best])
        best = i;
    double[] e = {v[0][best], v[1][best], v[2][best], v[3][best]};
    double norm = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2] + e[3] * e[3]);
    for (int i = 0; i < 4; i++)
      e[i] /= norm;
    return e;
  }
}
