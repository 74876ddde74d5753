/*
 * A mutable 3-D point or vector whose arithmetic methods change it in place and return nothing.
 * Equality and hashing agree: equals compares each coordinate with == but treats NaN as equal to
 * NaN, and hashCode adds 0.0 first so that -0.0 and 0.0 hash alike.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * A point or vector in 3-D space with public double coordinates.
 */
public class DPoint3 implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Ignores z, giving the distance between the projections onto the x-y plane.
     */
    public double distance2D(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double dotProduct(DPoint3 p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3))
            return false;
        DPoint3 p = (DPoint3) o;
        // With == alone a NaN coordinate would make a point unequal to itself; same() keeps equals
        // reflexive.
        return same(p.x, x) && same(p.y, y) && same(p.z, z);
    }

    private static boolean same(double a, double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    public int hashCode() {
        // In IEEE arithmetic -0.0 + 0.0 is +0.0, so (-0.0,1,2) and (0.0,1,2), equal under ==, also
        // get the same hash.
        return Double.hashCode(x + 0.0) * 31 * 31 + Double.hashCode(y + 0.0) * 31 + Double.hashCode(z + 0.0);
    }

    public Object clone() {
        return new DPoint3(this);
    }

    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
