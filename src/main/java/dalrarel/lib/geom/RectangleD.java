/*
 * An immutable point whose equality and hash compare both coordinates exactly.
 */
package dalrarel.lib.geom;

/**
 * A point in double precision (node centres, port offsets, bends).
 */
public class RectangleD {
  private final double x;
  private final double y;

  public RectangleD(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public boolean equals(Object o) {
    return o instanceof RectangleD && ((RectangleD) o).x == x && ((RectangleD) o).y == y;
  }

  public int hashCode() {
    // Equal points have equal coordinates and so equal hashes, which keeps them usable as hash
    // keys.
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
