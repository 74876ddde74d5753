package beldetia.struc;

/**
 * A point of a document, e.g. a defining point of a line.
 */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;

    private double x, y, z;

    public MPoint(double x, double y, double z) {
        super(null, null, null);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    protected MPoint(MPoint p) {
        super(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public Object clone() {
        return new MPoint(this);
    }

    public DPoint3 getLocation() {
        return getLocation((CTransform3D) null);
    }

    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = new DPoint3();
        getLocation(p, t);
        return p;
    }

    /** Fills dst with the location, transformed by t if given. */
    public void getLocation(DPoint3 dst, CTransform3D t) {
        dst.x = x;
        dst.y = y;
        dst.z = z;
        if (t != null)
            t.transform(dst);
    }

    public void setLocation(DPoint3 p) {
        setLocation(p, null);
    }

    /** Sets the location given in the coordinates of t (its inverse is applied). */
    public void setLocation(DPoint3 p, CTransform3D t) {
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /** Moves the current location (as getLocation reports it) by t. */
    public void transform(CTransform3D t, int opt, CTransform3D t2) {
        DPoint3 p = new DPoint3();
        getLocation(p, null);
        t.transform(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        if (i != 0)
            throw new ArrayIndexOutOfBoundsException(i);
        return this;
    }

    public boolean isEmpty() {
        return false;
    }

    /** Called when the point starts being edited inside its parent. */
    public void addNotify() {
    }

    /** Called when the editing started by addNotify ends. */
    public void removeNotify() {
    }

    public String toString() {
        DPoint3 p = getLocation();
        return "MPoint(" + p.x + "," + p.y + "," + p.z + ")";
    }
}
