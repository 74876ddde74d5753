/*
 * Tessellates a sphere of the given radius about the origin into an OpenGL display list: precision
 * latitude bands from pole to pole, each a quad strip over twice as many longitude slices, with
 * unit normals.
 */
package beldetia.marvin.space.render;

import com.jogamp.opengl.GL2;

/**
 * A sphere about the origin, in quad strips of latitude bands.
 */
public class Sphere {
    private final int precision;
    private final double radius;

    public Sphere(int precision, double radius) {
        this.precision = Math.max(3, precision);
        this.radius = radius;
    }

    /** Compiles the sphere into the given display list. */
    public void generateRendererDisplayList(int listId, GL2 gl) {
        gl.glNewList(listId, GL2.GL_COMPILE);
        // For example precision 3 gives 3 bands of 6 slices, each strip having (6 + 1) * 2 = 14
        // vertices, the last pair repeating the first to close the seam.
        int stacks = precision, slices = 2 * precision;
        for (int i = 0; i < stacks; i++) {
            double t0 = Math.PI * i / stacks, t1 = Math.PI * (i + 1) / stacks;
            gl.glBegin(GL2.GL_QUAD_STRIP);
            for (int j = 0; j <= slices; j++) {
                double p = 2 * Math.PI * j / slices;
                vertex(gl, t0, p);
                vertex(gl, t1, p);
            }
            gl.glEnd();
        }
        gl.glEndList();
    }

    private void vertex(GL2 gl, double theta, double phi) {
        // Theta is measured from +Z, so theta 0 is the pole (0, 0, 1); the unit vector is the
        // normal and, scaled by radius, the vertex.
        double x = Math.sin(theta) * Math.cos(phi), y = Math.sin(theta) * Math.sin(phi), z = Math.cos(theta);
        gl.glNormal3d(x, y, z);
        gl.glVertex3d(radius * x, radius * y, radius * z);
    }
}
