/*
 * Squares a scalar with a single multiplication.
 */
package beldetia.marvin.modelling.linalg;

/** Scalar helpers. */
public class M {
  public static double sqr(double x) {
    return x * x;
  }
}
