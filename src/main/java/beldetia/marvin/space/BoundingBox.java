/*
 * Grows an axis-aligned box point by point or box by box, then ready() derives its center and the
 * radius of the sphere through its corners. Center and radius are stale until ready() runs after
 * the last growth; translate calls it itself.
 */
package beldetia.marvin.space;

/**
 * An axis-aligned box grown by points and other boxes. {@link #ready()} computes the center
 * and the radius of the enclosing sphere.
 */
public class BoundingBox {
    private final float[] min = new float[3];
    private final float[] max = new float[3];
    private final float[] center = new float[3];
    private float radius;
    /**
     * While true, min and max hold leftover values, and the next point overwrites both of them.
     */
    private boolean empty = true;

    public void clear() {
        // min and max are left as they are; the empty flag makes the next point replace them.
        empty = true;
        radius = 0;
        center[0] = center[1] = center[2] = 0;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setWithCondition(float x, float y, float z) {
        float[] p = {x, y, z};
        for (int i = 0; i < 3; i++) {
            // The first point after construction or clear sets both bounds, e.g. (1,5,2) gives min
            // = max = (1,5,2); later points only widen them.
            if (empty || p[i] < min[i]) {
                min[i] = p[i];
            }
            if (empty || p[i] > max[i]) {
                max[i] = p[i];
            }
        }
        empty = false;
    }

    public void setWithCondition(BoundingBox b) {
        // The two corners are enough, since every point of b lies between them; an empty b adds
        // nothing.
        if (!b.empty) {
            setWithCondition(b.min[0], b.min[1], b.min[2]);
            setWithCondition(b.max[0], b.max[1], b.max[2]);
        }
    }

    public void ready() {
        if (empty) {
            return;
        }
        float r2 = 0;
        for (int i = 0; i < 3; i++) {
            center[i] = (min[i] + max[i]) / 2;
            // Adds half the extent squared per axis, so the radius is half the diagonal: min
            // (0,0,0) and max (2,2,2) give center (1,1,1) and radius sqrt(3) ≈ 1.73.
            r2 += (max[i] - center[i]) * (max[i] - center[i]);
        }
        radius = (float) Math.sqrt(r2);
    }

    public void translate(float[] t) {
        if (empty) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            min[i] += t[i];
            max[i] += t[i];
        }
        // Keeps center and radius in step with the moved bounds.
        ready();
    }

    public float[] getBoundingCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * The live array is returned, so writing into it changes the box without updating center or
     * radius.
     */
    public float[] getMin() {
        return min;
    }

    public float[] getMax() {
        return max;
    }
}
