/*
 * 3D vector arithmetic on the first three entries of double arrays.
 */
package beldetia.marvin.modelling.linalg;

/** 3D vector helpers; every result is a new array. */
public class V {
  public static double[] minus(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  public static double[] plus(double[] a, double[] b) {
    return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
  }

  /** The squared length. */
  public static double dot(double[] a) {
    return a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
  }

  public static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  /** s times a. */
  public static double[] dot(double s, double[] a) {
    // This dot overload scales instead of multiplying two vectors: dot(2, {1,0,3}) is {2,0,6}.
    return new double[] {s * a[0], s * a[1], s * a[2]};
  }

  public static double[] vectProd(double[] a, double[] b) {
    // The cross product: vectProd({1,0,0},{0,1,0}) is {0,0,1}.
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }
}
