package beldetia.struc;

import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.io.Serializable;

/**
 * A graphics object of a document (a molecule, a point, a line, a text box, ...). It has a
 * selection flag, a colour, a background colour and a font, and a set of defining points.
 */
public abstract class MObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private boolean selected;
    private Color color;
    private Color bgcolor;
    private MFont font;

    public MObject(Color color, Color bgcolor, MFont font) {
        this.color = color;
        this.bgcolor = bgcolor;
        this.font = font;
    }

    protected MObject(MObject o) {
        selected = o.selected;
        color = o.color;
        bgcolor = o.bgcolor;
        font = o.font;
    }

    public abstract Object clone();

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getBackground() {
        return bgcolor;
    }

    public void setBackground(Color c) {
        bgcolor = c;
    }

    public MFont getFont() {
        return font;
    }

    public void setFont(MFont f) {
        font = f;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /** Whether the object or a part of it is selected. */
    public boolean hasSelection() {
        return selected;
    }

    public void unselectContents() {
    }

    /** Whether the object can be selected now. */
    public boolean isSelectableNow() {
        return true;
    }

    /** Whether the object can be selected inside another (e.g. a point of a line). */
    public boolean isInternalSelectable() {
        return false;
    }

    public boolean isChildOf(MObject parent) {
        return false;
    }

    public boolean isEmpty() {
        return getPointCount() == 0;
    }

    public int getPointCount() {
        return 0;
    }

    public MPoint getPoint(int i) {
        throw new ArrayIndexOutOfBoundsException(i);
    }

    public boolean containsAtom(MolAtom atom) {
        return false;
    }

    /**
     * Transforms the object.
     * @param t   the transformation
     * @param opt options of the subclasses
     * @param t2  the view transformation, or null
     */
    public void transform(CTransform3D t, int opt, CTransform3D t2) {
        for (int i = 0; i < getPointCount(); i++)
            getPoint(i).transform(t, opt, t2);
    }

    /** Sets center to the mean of the points, transformed by t if given. */
    public void calcCenter(DPoint3 center, CTransform3D t) {
        int n = getPointCount();
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            x += p.x;
            y += p.y;
            z += p.z;
        }
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
        }
        center.x = x;
        center.y = y;
        center.z = z;
    }

    /** The distance in the x-y plane of (x,y) from the nearest point. */
    public double distanceFrom(double x, double y, CTransform3D t) {
        double r = Double.MAX_VALUE;
        for (int i = 0; i < getPointCount(); i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            r = Math.min(r, Math.hypot(p.x - x, p.y - y));
        }
        return r;
    }
}
