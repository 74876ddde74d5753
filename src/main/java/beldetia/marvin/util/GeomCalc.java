package beldetia.marvin.util;

/**
 * 3D vector arithmetic on a shared pool of vectors addressed by int handles. A handle stays valid
 * until {@link #deleteVector(int)}; its slot is then reused.
 */
public class GeomCalc {

    private static float[] xyz = new float[3 * 256];
    private static boolean[] inUse = new boolean[256];
    private static int nextFree = 0;

    public static synchronized int newVector() {
        for (int n = 0; n < inUse.length; n++) {
            int i = (nextFree + n) % inUse.length;
            if (!inUse[i]) {
                return take(i);
            }
        }
        int i = inUse.length;
        float[] nxyz = new float[2 * xyz.length];
        System.arraycopy(xyz, 0, nxyz, 0, xyz.length);
        boolean[] nuse = new boolean[2 * inUse.length];
        System.arraycopy(inUse, 0, nuse, 0, inUse.length);
        xyz = nxyz;
        inUse = nuse;
        return take(i);
    }

    private static int take(int i) {
        inUse[i] = true;
        nextFree = i + 1;
        xyz[3 * i] = xyz[3 * i + 1] = xyz[3 * i + 2] = 0;
        return i;
    }

    public static synchronized int newVector(double x, double y, double z) {
        int v = newVector();
        set(v, (float)x, (float)y, (float)z);
        return v;
    }

    /** A new vector holding a copy of v. */
    public static synchronized int newVector(int v) {
        int c = newVector();
        setVector(c, v);
        return c;
    }

    public static synchronized void deleteVector(int v) {
        inUse[v] = false;
    }

    private static void set(int v, float x, float y, float z) {
        xyz[3 * v] = x;
        xyz[3 * v + 1] = y;
        xyz[3 * v + 2] = z;
    }

    public static synchronized float getX(int v) {
        return xyz[3 * v];
    }

    public static synchronized float getY(int v) {
        return xyz[3 * v + 1];
    }

    public static synchronized float getZ(int v) {
        return xyz[3 * v + 2];
    }

    public static synchronized float[] getFloatVector(int v) {
        return new float[] {xyz[3 * v], xyz[3 * v + 1], xyz[3 * v + 2]};
    }

    public static synchronized void setVector(int dst, int src) {
        set(dst, getX(src), getY(src), getZ(src));
    }

    public static synchronized void setVector(int dst, float[] src) {
        set(dst, src[0], src[1], src[2]);
    }

    /** v -= d */
    public static synchronized void decrease(int v, float[] d) {
        set(v, getX(v) - d[0], getY(v) - d[1], getZ(v) - d[2]);
    }

    /** v += d */
    public static synchronized void increase(int v, float[] d) {
        set(v, getX(v) + d[0], getY(v) + d[1], getZ(v) + d[2]);
    }

    /** A new vector a - b. */
    public static synchronized int sub(int a, int b) {
        return newVector(getX(a) - getX(b), getY(a) - getY(b), getZ(a) - getZ(b));
    }

    /** A new vector a x b. */
    public static synchronized int cross(int a, int b) {
        return newVector(getY(a) * getZ(b) - getZ(a) * getY(b),
                         getZ(a) * getX(b) - getX(a) * getZ(b),
                         getX(a) * getY(b) - getY(a) * getX(b));
    }

    public static synchronized double dot(int a, int b) {
        return (double)getX(a) * getX(b) + (double)getY(a) * getY(b) + (double)getZ(a) * getZ(b);
    }

    /** Scales v to unit length; a zero vector stays zero. */
    public static synchronized void normalize(int v) {
        double len = Math.sqrt(dot(v, v));
        if (len > 0)
            scale(v, (float)(1 / len));
    }

    public static synchronized void scale(int v, float f) {
        set(v, getX(v) * f, getY(v) * f, getZ(v) * f);
    }

    public static synchronized double distance(int a, int b) {
        return distance(getFloatVector(a), getFloatVector(b));
    }

    public static double distance(float[] a, float[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * v := M (v, 1), where m is a 4x4 matrix in column-major (OpenGL) order, translation included.
     */
    public static synchronized void multVectorWithMatrix(int v, float[] m) {
        float x = getX(v), y = getY(v), z = getZ(v);
        set(v, m[0] * x + m[4] * y + m[8] * z + m[12],
               m[1] * x + m[5] * y + m[9] * z + m[13],
               m[2] * x + m[6] * y + m[10] * z + m[14]);
    }
}
