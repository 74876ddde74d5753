package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.DPoint3;

import java.awt.Point;
import java.awt.Polygon;

/**
 * Draws a selection shape with the pointer and selects what lies inside it (in screen
 * coordinates): atoms by their position, bonds with both atoms inside, graphics objects with all
 * their points inside.
 */
public class SelectUtil {
    private final MolEditor editor;
    /** The lasso polygon, <code>null</code> when no lasso is being drawn. */
    public Polygon selPoly;

    SelectUtil(MolEditor editor) {
        this.editor = editor;
    }

    /** Starts a lasso at the pointer. */
    public void beginPolygonSelection() {
        selPoly = new Polygon();
        Point p = editor.getPointer();
        selPoly.addPoint(p.x, p.y);
        editor.setSelectionShape(selPoly);
    }

    /** Adds the pointer to the lasso and selects what is inside. */
    void extend() {
        if (selPoly == null)
            return;
        Point p = editor.getPointer();
        selPoly.addPoint(p.x, p.y);
        select(selPoly);
    }

    void end() {
        selPoly = null;
        editor.setSelectionShape(null);
        editor.selectionChanged();
    }

    private void select(Polygon poly) {
        Molecule m = editor.getMol();
        if (m == null)
            return;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            Point p = editor.toScreen(a.getX(), a.getY());
            a.setSelected(poly.contains(p));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            b.setSelected(b.getAtom1().isSelected() && b.getAtom2().isSelected());
        }
        for (int i = 1; i < editor.getDocument().getObjectCount(); i++) {
            MObject o = editor.getDocument().getObject(i);
            int n = o.getPointCount();
            boolean in = n > 0;
            for (int k = 0; k < n && in; k++) {
                DPoint3 q = o.getPoint(k).getLocation();
                in = poly.contains(editor.toScreen(q.x, q.y));
            }
            o.setSelected(in);
        }
    }
}
