/*
 * Builds the six faces of an axis-aligned box as twelve triangles with flat outward normals;
 * create fills the direct buffers, and the getters return null until it has run.
 */
package beldetia.marvin.space.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A box spanning (0..w, 0..h, 0..d) as triangles, in direct buffers for
 * <code>glVertexPointer</code> and <code>glNormalPointer</code>.
 */
public class Box {
    private final float w, h, d;
    private FloatBuffer vertices, normals;

    public Box(float w, float h, float d) {
        this.w = w;
        this.h = h;
        this.d = d;
    }

    public void create() {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z: e.g. i = 5 gives (w, 0, d).
            c[i] = new float[] {(i & 1) * w, ((i >> 1) & 1) * h, ((i >> 2) & 1) * d};
        }
        // Each face: four corners counter-clockwise seen from outside, and its normal.
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        float[][] n = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
        vertices = buffer(6 * 6 * 3);
        normals = buffer(6 * 6 * 3);
        // Splits each quad a, b, c, d into triangles a b c and a c d, keeping the winding.
        int[] tri = {0, 1, 2, 0, 2, 3};
        for (int f = 0; f < 6; f++) {
            for (int k = 0; k < 6; k++) {
                vertices.put(c[faces[f][tri[k]]]);
                normals.put(n[f]);
            }
        }
        // Rewound to position 0 so GL reads the buffers from the start.
        vertices.rewind();
        normals.rewind();
    }

    private static FloatBuffer buffer(int n) {
        // Four bytes per float, in native byte order as GL expects.
        return ByteBuffer.allocateDirect(4 * n).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public FloatBuffer getVertices() { return vertices; }
    public FloatBuffer getNormals() { return normals; }
    public int getVertexCount() { return 36; }
}
