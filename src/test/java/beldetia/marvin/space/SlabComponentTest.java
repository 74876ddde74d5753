package beldetia.marvin.space;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlabComponentTest {
    private static float extent(SlabComponent s, int axis) {
        return s.getBoundingBox().getMax()[axis] - s.getBoundingBox().getMin()[axis];
    }

    @Test
    public void slabNormalsAndBoundingBoxFollowTheTransforms() {
        SlabComponent s = new SlabComponent(new float[] {0, 0, 0, 2, 0, 0, 2, 2, 0, 0, 2, 0});
        // one normal per fan triangle: (v[2]-v[1]) x (v[0]-v[1])
        assertEquals(2, s.normals.size());
        assertEquals(4, ((float[]) s.normals.get(0))[2], 1e-6);

        s.translate(new float[] {1, 1, 1});
        assertEquals(2, s.getBoundingBox().getBoundingCenter()[0], 1e-6);
        assertEquals(1, s.getBoundingBox().getBoundingCenter()[2], 1e-6);

        // a quarter turn about the x axis through the center stands the square up
        s.rotate(new float[] {2, 2, 1}, new float[] {(float) (Math.PI / 2), 0, 0});
        assertEquals(0, extent(s, 1), 1e-5);
        assertEquals(2, extent(s, 2), 1e-5);
        assertEquals(4, Math.abs(((float[]) s.normals.get(0))[1]), 1e-5);

        // x = 2 scales by 1.1 about the center; the other axes are ignored
        s.resize(2, 5, 0);
        assertEquals(2.2, extent(s, 2), 1e-5);
        assertEquals(2.2, extent(s, 0), 1e-5);
        assertEquals(4 * 1.21, Math.abs(((float[]) s.normals.get(1))[1]), 1e-4);
        assertEquals(2, s.getBoundingBox().getBoundingCenter()[0], 1e-5);
    }
}
