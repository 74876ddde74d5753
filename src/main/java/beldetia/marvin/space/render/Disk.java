package beldetia.marvin.space.render;

import com.jogamp.opengl.GL2;

/**
 * A flat cap at z = 0 closing a cylinder: the lower one faces -Z, the upper one +Z. The
 * upper disk is wound the other way, so it is drawn with clockwise front faces.
 */
public class Disk {
    private final double radius;
    private final int slices;
    private final boolean up;
    private double[][] rim;

    public Disk(double radius, int slices, boolean up) {
        this.radius = radius;
        this.slices = Math.max(3, slices);
        this.up = up;
    }

    /** Computes the rim points. */
    public void create() {
        rim = new double[slices + 1][];
        for (int j = 0; j <= slices; j++) {
            double a = 2 * Math.PI * j / slices;
            rim[j] = new double[] {radius * Math.cos(a), radius * Math.sin(a)};
        }
    }

    public void generateRendererDisplayList(int listId, GL2 gl) {
        if (rim == null) {
            create();
        }
        gl.glNewList(listId, GL2.GL_COMPILE);
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glNormal3d(0, 0, up ? 1 : -1);
        gl.glVertex3d(0, 0, 0);
        // Clockwise seen from outside, for either side.
        for (int j = slices; j >= 0; j--) {
            gl.glVertex3d(rim[j][0], rim[j][1], 0);
        }
        gl.glEnd();
        gl.glEndList();
    }
}
