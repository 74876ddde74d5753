package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A rectangle of a document: a closed line through its four corners, given by two opposite
 * corners in the x-y plane.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    public MRectangle(MPoint p1, MPoint p3) {
        super(corners(p1.getLocation(), p3.getLocation()));
    }

    protected MRectangle(MRectangle r) {
        super(r);
    }

    private static MPoint[] corners(DPoint3 a, DPoint3 c) {
        return new MPoint[] {new MPoint(a), new MPoint(c.x, a.y, a.z), new MPoint(c),
            new MPoint(a.x, c.y, c.z)};
    }

    /** Four sides: the last one closes the rectangle. */
    public int getSegmentCount() {
        return 4;
    }

    /** The distance from the nearest side (0 inside is not counted: the border is the shape). */
    public double distanceFrom(double x, double y, beldetia.struc.CTransform3D t) {
        double r = super.distanceFrom(x, y, t);
        DPoint3 a = getPoint(3).getLocation(t), b = getPoint(0).getLocation(t);
        double dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
        double u = (l2 == 0) ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / l2));
        return Math.min(r, Math.hypot(a.x + u * dx - x, a.y + u * dy - y));
    }

    public Object clone() {
        return new MRectangle(this);
    }
}
