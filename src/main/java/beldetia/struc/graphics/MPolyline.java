package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A line through two or more points, optionally bent into circular arcs and with arrow heads
 * at its ends. Each segment has a draggable middle point (MMidPoint); dragging it bends the
 * line.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;

    /** Index of the start of the line for the arrow settings. */
    public static final int TAIL = 0;
    /** Index of the end of the line for the arrow settings. */
    public static final int HEAD = 1;

    /** Arrow flag: a full arrow head. */
    public static final int ARROW_FULL = 4;
    /** Arrow flag: only the left half of the head. */
    public static final int ARROW_HALF_LEFT = 1;
    /** Arrow flag: only the right half of the head. */
    public static final int ARROW_HALF_RIGHT = 2;
    public static final int ARROW_HALF_MASK = 3;

    private MPoint[] points;
    /** Arc angle in degrees (signed, positive bends to the left of the direction); 0 = straight. */
    private double arcAngle;
    private int[] arrowFlags = new int[2];
    private double[] arrowLength = {0.5, 0.5};
    private double[] arrowWidth = {0.3, 0.3};

    /** The number of internal (middle) points being edited. */
    int internalPointAddCount;
    /** The index of the internal point being edited. */
    int internalPointPos;

    private transient MMidPoint[] midPoints;

    public MPolyline(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    /**
     * @param color   line colour, or null
     * @param bgcolor background colour, or null
     */
    public MPolyline(MPoint p1, MPoint p2, Color color, Color bgcolor) {
        super(color, bgcolor, null);
        points = new MPoint[] {p1, p2};
    }

    public MPolyline(MPoint[] pts) {
        super(null, null, null);
        points = pts.clone();
    }

    protected MPolyline(MPolyline l) {
        super(l);
        points = new MPoint[l.points.length];
        for (int i = 0; i < points.length; i++)
            points[i] = (l.points[i] != null) ? (MPoint) l.points[i].clone() : null;
        arcAngle = l.arcAngle;
        arrowFlags = l.arrowFlags.clone();
        arrowLength = l.arrowLength.clone();
        arrowWidth = l.arrowWidth.clone();
    }

    public Object clone() {
        return new MPolyline(this);
    }

    // ---------------------------------------------------------------- points

    public int getPointCount() {
        return points.length;
    }

    public MPoint getPoint(int i) {
        return points[i];
    }

    public MPoint[] getPoints() {
        return points.clone();
    }

    public void setPoints(MPoint[] pts) {
        points = pts.clone();
        midPoints = null;
    }

    /** The number of points the line refers to. */
    public int getPointRefCount() {
        return points.length;
    }

    /** The i-th point the line refers to (the defining point itself). */
    public MPoint getPointRef(int i, CTransform3D t) {
        return points[i];
    }

    /** The number of segments: one less than the points. */
    public int getSegmentCount() {
        return points.length - 1;
    }

    /** The draggable middle point of the segment. */
    public MMidPoint getMidPoint(int seg) {
        int n = getSegmentCount();
        if (midPoints == null || midPoints.length != n)
            midPoints = new MMidPoint[n];
        if (midPoints[seg] == null) {
            DPoint3 p = getMidPointLocation(seg, null);
            midPoints[seg] = new MMidPoint(this, seg, p.x, p.y, p.z);
        }
        return midPoints[seg];
    }

    /**
     * The point halfway along the segment from point seg to the next one: the middle of the
     * chord, moved onto the arc when the line is bent.
     */
    public DPoint3 getMidPointLocation(int seg, CTransform3D t) {
        DPoint3 p0 = points[seg].getLocation(t);
        DPoint3 p1 = points[(seg + 1) % points.length].getLocation(t);
        DPoint3 m = new DPoint3((p0.x + p1.x) / 2, (p0.y + p1.y) / 2, (p0.z + p1.z) / 2);
        double dx = p1.x - p0.x, dy = p1.y - p0.y;
        double c = Math.hypot(dx, dy);
        double a = arcAngle;
        if (t != null && t.determinant2D() < 0)
            a = -a;
        if (c == 0 || a == 0)
            return m;
        double s = c / 2 * Math.tan(Math.toRadians(a) / 4);
        m.x += -dy / c * s;
        m.y += dx / c * s;
        return m;
    }

    /**
     * Bends the line so that the arc from p0 to p1 passes through the given point.
     * @param sign -1 when the points are given in a mirrored view, otherwise 1
     */
    public void transformArc(DPoint3 p0, DPoint3 p1, DPoint3 through, double sign) {
        double dx = p1.x - p0.x, dy = p1.y - p0.y;
        double c = Math.hypot(dx, dy);
        if (c == 0)
            return;
        // signed distance of the point from the chord, to the left of the direction
        double h = ((through.x - p0.x) * -dy + (through.y - p0.y) * dx) / c;
        if (Math.abs(h) < 1e-9 * c) {
            arcAngle = 0;
            return;
        }
        // inscribed angle at the point between p0 and p1
        double ax = p0.x - through.x, ay = p0.y - through.y;
        double bx = p1.x - through.x, by = p1.y - through.y;
        double alpha = Math.acos(Math.max(-1, Math.min(1,
            (ax * bx + ay * by) / (Math.hypot(ax, ay) * Math.hypot(bx, by)))));
        double theta = 360 - 2 * Math.toDegrees(alpha);
        arcAngle = sign * Math.signum(h) * theta;
    }

    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    // ---------------------------------------------------------------- arrows

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    public void setArrowFlags(int end, int flags) {
        arrowFlags[end] = flags;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    // ---------------------------------------------------------------- geometry

    public boolean isEmpty() {
        return false;
    }

    /** Transforms the points; a mirroring transformation also mirrors the arc. */
    public void transform(CTransform3D t, int opt, CTransform3D t2) {
        for (int i = 0; i < points.length; i++)
            if (points[i] != null)
                points[i].transform(t, opt, t2);
        if (t.determinant2D() < 0)
            arcAngle = -arcAngle;
    }

    /** The distance in the x-y plane from the nearest segment chord. */
    public double distanceFrom(double x, double y, CTransform3D t) {
        double r = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i++) {
            DPoint3 a = points[i].getLocation(t), b = points[i + 1].getLocation(t);
            double dx = b.x - a.x, dy = b.y - a.y;
            double l2 = dx * dx + dy * dy;
            double u = (l2 == 0) ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / l2;
            u = Math.max(0, Math.min(1, u));
            r = Math.min(r, Math.hypot(a.x + u * dx - x, a.y + u * dy - y));
        }
        return r;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append('[');
        for (int i = 0; i < points.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(points[i]);
        }
        return sb.append(']').toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        midPoints = null;
    }
}
