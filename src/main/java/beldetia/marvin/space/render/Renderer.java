/*
 * Caches Sphere and Cylinder objects in two static synchronized maps keyed by their constructor
 * arguments joined into a string, so equal requests share one instance, created on the first
 * request.
 */
package beldetia.marvin.space.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared shape caches: one sphere or cylinder object per precision and radius.
 */
public class Renderer {
    public static final SphereCache spheres = new SphereCache();
    public static final CylinderCache cylinders = new CylinderCache();

    public static class SphereCache {
        private final Map<String, Sphere> map = new HashMap<String, Sphere>();

        public synchronized Sphere getSphere(int precision, double radius) {
            // Keys use the raw arguments, before Sphere clamps precision, so precision 2 and 3
            // (key "2/1.0" and "3/1.0") are cached as separate but identical spheres.
            String key = precision + "/" + radius;
            Sphere s = map.get(key);
            if (s == null) {
                s = new Sphere(precision, radius);
                map.put(key, s);
            }
            return s;
        }
    }

    public static class CylinderCache {
        private final Map<String, Cylinder> map = new HashMap<String, Cylinder>();

        public synchronized Cylinder getCylinder(int slices, int stacks, double radius) {
            String key = slices + "/" + stacks + "/" + radius;
            Cylinder c = map.get(key);
            if (c == null) {
                c = new Cylinder(slices, stacks, radius);
                map.put(key, c);
            }
            return c;
        }
    }
}
