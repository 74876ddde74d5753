package beldetia.struc;

import java.io.Serializable;

/**
 * An affine 3-D transformation: a 3x3 linear part and a translation, applied as
 * p' = M p + t.
 */
public class CTransform3D implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Row-major 3x4 matrix; column 3 is the translation. */
    private final double[][] m = new double[3][4];

    /** Creates the identity transformation. */
    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void set(CTransform3D t) {
        for (int i = 0; i < 3; i++)
            System.arraycopy(t.m[i], 0, m[i], 0, 4);
    }

    public void setIdentity() {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                m[i][j] = (i == j) ? 1 : 0;
    }

    public double get(int row, int col) {
        return m[row][col];
    }

    public void set(int row, int col, double v) {
        m[row][col] = v;
    }

    /** Makes this a pure translation. */
    public void setTranslation(double x, double y, double z) {
        setIdentity();
        m[0][3] = x;
        m[1][3] = y;
        m[2][3] = z;
    }

    /** Makes this a uniform scaling about the origin. */
    public void setScale(double s) {
        setIdentity();
        m[0][0] = m[1][1] = m[2][2] = s;
    }

    /**
     * Makes this a rotation by angle (radians) about the axis (x,y,z) through the origin.
     */
    public void setRotation(double x, double y, double z, double angle) {
        setIdentity();
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0)
            return;
        x /= len; y /= len; z /= len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m[0][0] = t * x * x + c;     m[0][1] = t * x * y - s * z; m[0][2] = t * x * z + s * y;
        m[1][0] = t * x * y + s * z; m[1][1] = t * y * y + c;     m[1][2] = t * y * z - s * x;
        m[2][0] = t * x * z - s * y; m[2][1] = t * y * z + s * x; m[2][2] = t * z * z + c;
    }

    /** Rotation by angle (radians) about the z axis. */
    public void setRotationZ(double angle) {
        setRotation(0, 0, 1, angle);
    }

    /**
     * Sets this to this * t, so that t is applied first.
     */
    public void mul(CTransform3D t) {
        double[][] r = new double[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                double v = 0;
                for (int k = 0; k < 3; k++)
                    v += m[i][k] * t.m[k][j];
                if (j == 3)
                    v += m[i][3];
                r[i][j] = v;
            }
        }
        for (int i = 0; i < 3; i++)
            System.arraycopy(r[i], 0, m[i], 0, 4);
    }

    /** Sets this to a * b (b applied first). */
    public void mul(CTransform3D a, CTransform3D b) {
        CTransform3D r = new CTransform3D(a);
        r.mul(b);
        set(r);
    }

    /** Transforms the point in place. */
    public void transform(DPoint3 p) {
        double x = m[0][0] * p.x + m[0][1] * p.y + m[0][2] * p.z + m[0][3];
        double y = m[1][0] * p.x + m[1][1] * p.y + m[1][2] * p.z + m[1][3];
        double z = m[2][0] * p.x + m[2][1] * p.y + m[2][2] * p.z + m[2][3];
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /** Transforms a vector in place (the translation is not applied). */
    public void transformVector(DPoint3 p) {
        double x = m[0][0] * p.x + m[0][1] * p.y + m[0][2] * p.z;
        double y = m[1][0] * p.x + m[1][1] * p.y + m[1][2] * p.z;
        double z = m[2][0] * p.x + m[2][1] * p.y + m[2][2] * p.z;
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /** The determinant of the x-y part; not positive for a mirroring transformation. */
    public double determinant2D() {
        return m[0][0] * m[1][1] - m[0][1] * m[1][0];
    }

    public double determinant() {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
             - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
             + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    /**
     * Inverts this transformation.
     * @throws ArithmeticException if it is singular
     */
    public void invert() {
        double d = determinant();
        if (d == 0)
            throw new ArithmeticException("Singular transformation");
        double[][] a = new double[3][4];
        a[0][0] = (m[1][1] * m[2][2] - m[1][2] * m[2][1]) / d;
        a[0][1] = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / d;
        a[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / d;
        a[1][0] = (m[1][2] * m[2][0] - m[1][0] * m[2][2]) / d;
        a[1][1] = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / d;
        a[1][2] = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / d;
        a[2][0] = (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / d;
        a[2][1] = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / d;
        a[2][2] = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / d;
        for (int i = 0; i < 3; i++)
            a[i][3] = -(a[i][0] * m[0][3] + a[i][1] * m[1][3] + a[i][2] * m[2][3]);
        for (int i = 0; i < 3; i++)
            System.arraycopy(a[i], 0, m[i], 0, 4);
    }

    public Object clone() {
        return new CTransform3D(this);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < 3; i++) {
            if (i > 0)
                sb.append(';');
            for (int j = 0; j < 4; j++) {
                if (j > 0)
                    sb.append(',');
                sb.append(m[i][j]);
            }
        }
        return sb.append(']').toString();
    }
}
