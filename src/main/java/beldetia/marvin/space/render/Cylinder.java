/*
 * Builds the side of an open cylinder of the given radius around the Z axis, from z = 0 to z = 1,
 * and compiles it into an OpenGL display list with one quad strip per stack.
 */
package beldetia.marvin.space.render;

import com.jogamp.opengl.GL2;

/**
 * An open cylinder of unit height along +Z, from z = 0 to z = 1; callers stretch it with
 * <code>glScaled(1, 1, length)</code>.
 */
public class Cylinder {
    private final int slices, stacks;
    private final double radius;

    public Cylinder(int slices, int stacks, double radius) {
        // Clamping keeps at least a closed triangular tube with one band; for example slices = 1
        // and stacks = 0 become 3 and 1.
        this.slices = Math.max(3, slices);
        this.stacks = Math.max(1, stacks);
        this.radius = radius;
    }

    public void generateRendererDisplayList(int listId, GL2 gl) {
        gl.glNewList(listId, GL2.GL_COMPILE);
        for (int i = 0; i < stacks; i++) {
            double z0 = (double) i / stacks, z1 = (double) (i + 1) / stacks;
            gl.glBegin(GL2.GL_QUAD_STRIP);
            for (int j = 0; j <= slices; j++) {
                double a = 2 * Math.PI * j / slices;
                double x = Math.cos(a), y = Math.sin(a);
                gl.glNormal3d(x, y, 0);
                // Emitting z1 before z0 winds each quad counterclockwise when seen from outside,
                // so outward sides are front faces under the default winding.
                gl.glVertex3d(radius * x, radius * y, z1);
                gl.glVertex3d(radius * x, radius * y, z0);
            }
            gl.glEnd();
        }
        gl.glEndList();
    }
}
