/*
 * An interactive 2D structure editor component. Mouse events set the pointer, which updatePointed
 * resolves to the nearest atom, else bond, else graphics object. The current tool's buttonDown,
 * pointerDrag and buttonUp then call the editor's package-level edit methods, and each edit ends
 * in historize, which records a copy of the document and notifies the panel. Graphics objects
 * start at document index 1, and index 0 is skipped in every loop. Contracted S-groups are
 * expanded for every recorded or saved copy and contracted again afterwards, with their indices
 * kept in a document property.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.prop.MProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JComponent;

/**
 * The editing canvas: holds the document, draws it with the shared painter, passes the pointer
 * events to the current {@link SketchMode}, and does the edits. Every edit is recorded in the
 * {@link History}, which undo and redo step through.
 * <p>
 * Model coordinates are in Angstrom; the screen point of (x, y) is
 * (originX + x*scale, originY - y*scale).
 */
public class MolEditor extends JComponent implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 1L;

    /** The length of a new bond. */
    public static final double BOND_LENGTH = 1.54;
    /** How near (in pixels) the pointer must be to point an atom, bond or object. */
    private static final int POINT_DIST = 12;

    /**
     * May be null; every panel call is guarded.
     */
    private final SketchPanel panel;
    private final MolPainter painter;
    /**
     * The undo list; each entry is a document copy made by record.
     */
    private final History history = new History();
    private MDocument doc;
    private SketchMode sm;
    /**
     * Pixels per Angstrom.
     */
    private double scale = 28;
    /**
     * NaN until checkOrigin first places the origin. Setting both back to NaN recenters the view
     * on the next paint or conversion.
     */
    private double originX = Double.NaN, originY = Double.NaN;
    /**
     * The current pointer in screen pixels; pressed holds where the button went down, and last
     * where moveSelection last moved the selection to.
     */
    private final Point pointer = new Point();
    private final Point pressed = new Point();
    private final Point last = new Point();
    /**
     * Latched while a copy drag goes on, so the whole drag stays a copy drag until release.
     */
    private boolean copyDragging;
    private MolAtom pointedAtom;
    private MolBond pointedBond;
    private MObject pointedObject;
    /**
     * Drawn dashed in paintComponent; the selecting tools set it.
     */
    private Shape selectionShape;
    /**
     * The type of new bonds. Any value other than single also overrides the order cycle in
     * cycleBond.
     */
    private int bondType = MolBond.SINGLE;

    public MolEditor(SketchPanel panel, MolPainterCommon common) {
        this.panel = panel;
        this.painter = new MolPainter(common);
        // The molecule is placed by the origin translation in paintComponent.
        painter.setCentralized(false);
        doc = new MDocument(new Molecule());
        // The first entry is the empty starting document, so the first edit can be undone back to
        // it.
        history.historize(doc, null, 0);
        // Lasso selection is the default tool, and it is also used when setSketchMode gets null.
        sm = new LassoSelectSM(this);
        setOpaque(true);
        setFocusable(true);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public SketchPanel getPanel() {
        return panel;
    }

    public MolPainter getPainter() {
        return painter;
    }

    // ---------------------------------------------------------------- document

    public MDocument getDocument() {
        return doc;
    }

    /** @return the main molecule */
    public Molecule getMol() {
        return doc.getPrimaryMolecule();
    }

    /**
     * Shows a new document (e.g. a loaded one); the history starts again from it.
     */
    public void setDocument(MDocument d) {
        // A null document is replaced by an empty molecule, so doc is never null.
        doc = d != null ? d : new MDocument(new Molecule());
        // Clearing before record makes the new document the only history entry, so undo has
        // nothing to go back to.
        history.clear();
        record();
        // Recenters the new structure on the next conversion.
        originX = originY = Double.NaN;
        clearPointed();
        changed();
    }

    public boolean isUndoable() {
        return history.isUndoable();
    }

    public boolean isRedoable() {
        return history.isRedoable();
    }

    public void undo() {
        if (!history.isUndoable())
            return;
        // The restored entry becomes the live document. The pointed atom, bond and object belonged
        // to the replaced document, so they are dropped.
        doc = restore(history.back());
        clearPointed();
        changed();
    }

    public void redo() {
        if (!history.isRedoable())
            return;
        doc = restore(history.forward());
        clearPointed();
        changed();
    }

    /**
     * Records the document after an edit and tells the panel.
     */
    public void historize() {
        Molecule m = getMol();
        // what is drawn here is 2D
        if (m != null && m.getDim() == 0 && m.getAtomCount() > 0)
            m.setDim(2);
        record();
        changed();
    }

    /** Document property listing the groups to contract again when the entry comes back. */
    private static final String CONTRACTED = "sketch.contracted";

    /**
     * Puts the document in the history. A copy does not keep a contracted group's hidden atoms,
     * so contracted groups go in expanded, with their indices, and are contracted again here and
     * in {@link #restore(MDocument)}.
     */
    private void record() {
        Molecule m = getMol();
        List contracted = new ArrayList();
        StringBuffer idx = new StringBuffer();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // Only groups that were contracted and that expand(0) really expanded are listed, so
            // exactly those are contracted again below.
            if (sg instanceof Expandable && !((Expandable)sg).isExpanded() && ((Expandable)sg).expand(0)) {
                contracted.add(sg);
                // Indices are written with a trailing comma: e.g. groups 0 and 3 give "0,3,", and
                // the tokenizer in restore skips the empty end.
                idx.append(i).append(',');
            }
        }
        // The marker is set only while the copy is taken and is removed right after, so the live
        // document does not keep it.
        if (!contracted.isEmpty())
            doc.properties().set(CONTRACTED, new MStringProp(idx.toString()));
        history.historize(doc, null, 0);
        doc.properties().remove(CONTRACTED);
        for (int i = 0; i < contracted.size(); i++)
            ((Expandable)contracted.get(i)).contract(0);
    }

    /**
     * @return a copy of the molecule (with its document) to write out: contracted groups are
     * expanded in it, as a copy keeps no hidden atoms
     */
    public Molecule getMolForSave() {
        Molecule m = getMol();
        List contracted = new ArrayList();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof Expandable && !((Expandable)sg).isExpanded() && ((Expandable)sg).expand(0))
                contracted.add(sg);
        }
        // The clone is taken while the groups are expanded, so it stays expanded; only the live
        // molecule is contracted again.
        Molecule c = doc.cloneDocument().getPrimaryMolecule();
        for (int i = 0; i < contracted.size(); i++)
            ((Expandable)contracted.get(i)).contract(0);
        return c;
    }

    /** Contracts the groups the entry lists. */
    private static MDocument restore(MDocument d) {
        // An entry without the marker had no contracted group and comes back unchanged.
        MProp p = d.properties().get(CONTRACTED);
        if (p != null) {
            // The marker is removed first, so it does not travel into a later copy of this
            // document.
            d.properties().remove(CONTRACTED);
            Molecule m = d.getPrimaryMolecule();
            StringTokenizer st = new StringTokenizer(((MStringProp)p).stringValue(), ",");
            while (st.hasMoreTokens()) {
                // Indices refer to the group order at the time of recording.
                Sgroup sg = m.getSgroup(Integer.parseInt(st.nextToken()));
                if (sg instanceof Expandable)
                    ((Expandable)sg).contract(0);
            }
        }
        return d;
    }

    /**
     * Used after edits and history moves; selectionChanged does the same work for changes that
     * touch only the selection.
     */
    private void changed() {
        repaint();
        if (panel != null)
            panel.editorChanged();
    }

    private void clearPointed() {
        pointedAtom = null;
        pointedBond = null;
        pointedObject = null;
    }

    /** @return the dimension of the structures drawn here */
    public int getMolDim() {
        return 2;
    }

    // ---------------------------------------------------------------- tools

    public SketchMode getSketchMode() {
        return sm;
    }

    public void setSketchMode(SketchMode m) {
        sm = m != null ? m : new LassoSelectSM(this);
        // A tool made without an editor is bound to this one.
        if (sm.getEditor() == null)
            sm.setEditor(this);
        // Any drag preview of the previous tool is dropped.
        copyDragging = false;
        selectionShape = null;
        repaint();
    }

    /**
     * @return the tool that puts down <code>mol</code>: an object tool for a document of graphics
     * objects only, else a structure tool
     * @param copy whether to put down a copy of the molecule (it is not shared with the caller)
     */
    public SketchMode createSM(Molecule mol, boolean copy, SketchPanel p) {
        // Cloning keeps later edits of the caller's molecule out of the tool.
        if (copy)
            mol = mol.cloneMolecule();
        MDocument d = mol.getDocument();
        // A document with no atoms but with graphics objects gives an object tool for its first
        // graphics object, index 1.
        if (mol.getAtomCount() == 0 && d != null && d.getObjectCount() > 1)
            return new MObjectSM(this, d.getObject(1));
        // A single atom becomes an atom tool, which can change atoms and draw bonds; a larger
        // structure is put down whole.
        if (mol.isAtom())
            return new AtomSM(this, mol.getAtom(0));
        return new AtomSM(this, mol);
    }

    /**
     * @return whether the structure may be drawn here: anything but an empty molecule
     */
    public boolean isAllowed(Molecule mol) {
        // An atomless molecule counts only when its document holds a graphics object besides index
        // 0.
        return mol != null && (mol.getAtomCount() > 0 || (mol.getDocument() != null && mol.getDocument().getObjectCount() > 1));
    }

    public void setBondType(int t) {
        bondType = t;
    }

    // ---------------------------------------------------------------- coordinates

    private void checkOrigin() {
        if (Double.isNaN(originX)) {
            Dimension d = getSize();
            // Before layout the size is 0, so 400 by 300 is assumed.
            int w = d.width > 0 ? d.width : 400, h = d.height > 0 ? d.height : 300;
            originX = w / 2.0;
            originY = h / 2.0;
            Molecule m = getMol();
            if (m != null && m.getAtomCount() > 0) {
                DPoint3 c = m.calcCenter();
                // Shifts the origin so that the molecule's center lands in the middle. E.g. size
                // 560 by 420, center (1, 2) and scale 28 give originX = 280 - 28 = 252 and originY
                // = 210 + 56 = 266, so toScreen(1, 2) gives (280, 210).
                originX -= c.x * scale;
                originY += c.y * scale;
            }
        }
    }

    public Point toScreen(double x, double y) {
        checkOrigin();
        // Screen y grows downward while model y grows upward, hence the minus; results are rounded
        // to whole pixels.
        return new Point((int)Math.round(originX + x * scale), (int)Math.round(originY - y * scale));
    }

    public DPoint3 toModel(Point p) {
        checkOrigin();
        // The inverse of toScreen, with z set to 0: e.g. with origin (252, 266) and scale 28,
        // pixel (280, 210) gives (1, 2, 0).
        return new DPoint3((p.x - originX) / scale, (originY - p.y) / scale, 0);
    }

    /** @return a copy of the pointer position (screen) */
    public Point getPointer() {
        return new Point(pointer);
    }

    /** Sets the pointer position, as the mouse does. */
    public void setPointer(int x, int y) {
        pointer.setLocation(x, y);
        // Every pointer change refreshes what is pointed, so the three getters always match the
        // pointer.
        updatePointed();
    }

    void setSelectionShape(Shape s) {
        selectionShape = s;
        repaint();
    }

    // ---------------------------------------------------------------- pointing

    public MolAtom getPointedAtom() {
        return pointedAtom;
    }

    public MolBond getPointedBond() {
        return pointedBond;
    }

    public MObject getPointedObject() {
        return pointedObject;
    }

    /**
     * @return the S-group of the pointed atom, <code>null</code> if none
     */
    public Sgroup getPointedSgroup() {
        MolAtom a = pointedAtom;
        // A pointed bond stands for the group of its first atom.
        if (a == null && pointedBond != null)
            a = pointedBond.getAtom1();
        return a != null ? sgroupOf(a) : null;
    }

    private Sgroup sgroupOf(MolAtom a) {
        // An atom of a contracted group names its group directly; other atoms are looked up in the
        // molecule.
        if (a instanceof SgroupAtom)
            return ((SgroupAtom)a).getSgroup();
        Molecule m = getMol();
        return m != null ? m.findSgroupOf(a) : null;
    }

    private void updatePointed() {
        // At most one of atom, bond and object is pointed: atoms win over bonds, and bonds over
        // objects.
        clearPointed();
        Molecule m = getMol();
        if (m == null)
            return;
        // The nearest atom within 12 pixels is pointed; at equal distances the later atom wins
        // because of <=.
        double best = POINT_DIST;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double d = toScreen(a.getX(), a.getY()).distance(pointer);
            if (d <= best) {
                best = d;
                pointedAtom = a;
            }
        }
        if (pointedAtom != null)
            return;
        // Bonds use half the atom radius: within 6 pixels of the segment.
        best = POINT_DIST / 2.0;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            Point p1 = toScreen(b.getAtom1().getX(), b.getAtom1().getY());
            Point p2 = toScreen(b.getAtom2().getX(), b.getAtom2().getY());
            double d = Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, pointer.x, pointer.y);
            if (d <= best) {
                best = d;
                pointedBond = b;
            }
        }
        // Objects are tested only when no bond is pointed and the tool allows pointing objects.
        if (pointedBond != null || sm == null || !sm.canPointToMObject())
            return;
        // Searches from the highest index down, which is the object drawn on top, and the first
        // hit wins. A line is hit when its shape touches a 6 by 6 box at the pointer; a text box
        // is also hit when the pointer is inside it.
        for (int i = doc.getObjectCount() - 1; i >= 1; i--) {
            MObject o = doc.getObject(i);
            Shape s = objectShape(o);
            if (s != null && (s.intersects(pointer.x - 3, pointer.y - 3, 6, 6)
                              || (o instanceof MTextBox && s.contains(pointer)))) {
                pointedObject = o;
                return;
            }
        }
    }

    /**
     * @return the object that holds the given part (e.g. the line of a point), or the object
     * itself
     */
    public MObject getContainerMObject(MObject o) {
        // Index 0 is not searched, and a part found in no object is returned as given.
        for (int i = 1; i < doc.getObjectCount(); i++) {
            MObject c = doc.getObject(i);
            if (c == o)
                return c;
            for (int k = 0; k < c.getPointCount(); k++)
                if (c.getPoint(k) == o)
                    return c;
        }
        return o;
    }

    // ---------------------------------------------------------------- selection

    public void clearSelection() {
        Molecule m = getMol();
        if (m != null) {
            for (int i = 0; i < m.getAtomCount(); i++)
                m.getAtom(i).setSelected(false);
            for (int i = 0; i < m.getBondCount(); i++)
                m.getBond(i).setSelected(false);
        }
        for (int i = 1; i < doc.getObjectCount(); i++)
            doc.getObject(i).setSelected(false);
    }

    void selectBond(MolBond b, boolean s) {
        // Selecting a bond also selects both of its atoms, and deselecting it clears them too,
        // even when other selected bonds share them.
        b.setSelected(s);
        b.getAtom1().setSelected(s);
        b.getAtom2().setSelected(s);
    }

    /** Selects everything. */
    public void selectAll() {
        Molecule m = getMol();
        for (int i = 0; i < m.getAtomCount(); i++)
            m.getAtom(i).setSelected(true);
        for (int i = 0; i < m.getBondCount(); i++)
            m.getBond(i).setSelected(true);
        for (int i = 1; i < doc.getObjectCount(); i++)
            doc.getObject(i).setSelected(true);
        selectionChanged();
    }

    void selectionChanged() {
        repaint();
        if (panel != null)
            panel.editorChanged();
    }

    /**
     * @return the selected part of the document
     */
    public MSelectionDocument getSelectionDocument() {
        return new MSelectionDocument(doc);
    }

    /**
     * Selects an atom and adds it to the selection molecule.
     */
    public static void selectNode(CNode node, Molecule selection) {
        MolAtom atom = (MolAtom)node;
        atom.setSelected(true);
        // The atom is added only if the selection molecule does not hold it yet, so it is never
        // added twice.
        if (selection != null && !selection.contains(atom))
            selection.add(atom);
    }

    /**
     * @return the one selected atom with two selected neighbours, if the selection is a chain of
     * three atoms, else <code>null</code>
     */
    public MolAtom getMiddleSelectionAtom() {
        MoleculeGraph sel = getSelectionDocument().getMainMoleculeGraph();
        if (sel.getAtomCount() != 3)
            return null;
        for (int i = 0; i < 3; i++) {
            MolAtom a = sel.getAtom(i);
            int n = 0;
            // Counts the bonds to selected neighbours. E.g. for a selected chain A-B-C, B counts 2
            // and is returned.
            for (int k = 0; k < a.getBondCount(); k++)
                if (a.getBond(k).getOtherAtom(a).isSelected())
                    n++;
            if (n == 2)
                return a;
        }
        return null;
    }

    /**
     * @return whether the selection is a chain of three atoms whose middle one can be a link node
     */
    public boolean isLinkNodeCreationPossible() {
        MolAtom a = getMiddleSelectionAtom();
        // Atoms of contracted groups and multicenter atoms cannot become link nodes.
        return a != null && !(a instanceof SgroupAtom) && a.getAtno() != MolAtom.MULTICENTER;
    }

    /**
     * Moves the selection with the pointer since the last call.
     *
     * @return whether anything moved
     */
    boolean moveSelection() {
        // The move is measured from last, not from the press, and last is then advanced, so each
        // call moves only by the pointer's change since the previous call. E.g. 14 pixels right
        // and 28 down at scale 28 give dx = 0.5 and dy = -1.
        double dx = (pointer.x - last.x) / scale, dy = -(pointer.y - last.y) / scale;
        last.setLocation(pointer);
        // An unchanged pointer moves nothing, and false is returned.
        if (dx == 0 && dy == 0)
            return false;
        boolean any = false;
        Molecule m = getMol();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.isSelected()) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
                any = true;
                // the hidden atoms of a contracted group go with it
                if (a instanceof SgroupAtom) {
                    Sgroup sg = ((SgroupAtom)a).getSgroup();
                    for (int k = 0; k < sg.getAtomCount(); k++) {
                        MolAtom h = sg.getAtom(k);
                        // Only the group atoms that are not in the molecule, the hidden ones, are
                        // shifted here.
                        if (!m.contains(h))
                            h.setXYZ(h.getX() + dx, h.getY() + dy, h.getZ());
                    }
                }
            }
        }
        // Graphics objects get the same shift, as a translation transform.
        beldetia.struc.CTransform3D t = new beldetia.struc.CTransform3D();
        t.setTranslation(dx, dy, 0);
        for (int i = 1; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o.isSelected()) {
                o.transform(t, 0, null);
                any = true;
            }
        }
        repaint();
        return any;
    }

    // ---------------------------------------------------------------- drawing edits

    /**
     * Puts a copy of the structure down at the pointer.
     */
    MolAtom putDown(Molecule template) {
        if (template == null || template.getAtomCount() == 0)
            return null;
        // The template is copied, so the tool can put it down again.
        Molecule c = template.cloneMolecule();
        DPoint3 center = c.calcCenter();
        DPoint3 p = toModel(pointer);
        beldetia.struc.CTransform3D t = new beldetia.struc.CTransform3D();
        // Centers the copy on the pointer and brings its center to z = 0.
        t.setTranslation(p.x - center.x, p.y - center.y, -center.z);
        c.transform(t);
        for (int i = 0; i < c.getAtomCount(); i++)
            c.getAtom(i).setSelected(false);
        // Taken before fuse; AtomSM uses it as the start of a bond when the press turns into a
        // drag.
        MolAtom first = c.getAtom(0);
        getMol().fuse(c);
        historize();
        return first;
    }

    /**
     * Changes an atom into the template atom (element, charge, isotope, list, query, alias).
     */
    boolean changeAtom(MolAtom a, MolAtom template) {
        // An atom of a contracted group is left unchanged, and false is returned.
        if (a instanceof SgroupAtom)
            return false;
        a.setAtno(template.getAtno());
        a.setCharge(template.getCharge());
        a.setMassno(template.getMassno());
        // The atom list is cloned, so the template and the atom do not share one array.
        a.setList(template.getList() != null ? (int[])template.getList().clone() : null);
        a.setAliasstr(template.getAliasstr());
        a.setQuerystr(template.getQuerystr());
        a.setExtraLabel(template.getExtraLabel());
        a.setRgroup(template.getRgroup());
        historize();
        return true;
    }

    /**
     * Draws a bond from an atom to another one, or to a new atom (of the template, carbon if
     * none) at the pointer.
     */
    boolean addBondFrom(MolAtom from, MolAtom to, MolAtom template) {
        Molecule m = getMol();
        if (to != null) {
            // A second bond between the same two atoms is refused.
            if (from.getBondTo(to) != null)
                return false;
        } else {
            // The new atom is a copy of the template, or carbon (6) when there is none.
            to = template != null ? template.cloneAtom() : new MolAtom(6);
            to.setSelected(false);
            DPoint3 p = toModel(pointer);
            double dx = p.x - from.getX(), dy = p.y - from.getY();
            double l = Math.hypot(dx, dy);
            // bonds snap to 30 degree steps and the standard length
            double ang = Math.round(Math.atan2(dy, dx) / (Math.PI / 6)) * (Math.PI / 6);
            // A pointer on the start atom gives no direction, so the bond then points along +x.
            if (l < 1e-6)
                ang = 0;
            // E.g. from (0, 0) toward (1, 0.8): atan2 gives 38.7 degrees, which rounds to 30, so
            // the new atom lands at (1.334, 0.770).
            to.setXYZ(from.getX() + BOND_LENGTH * Math.cos(ang), from.getY() + BOND_LENGTH * Math.sin(ang), 0);
            m.add(to);
        }
        m.add(new MolBond(from, to, bondType));
        historize();
        return true;
    }

    /** Single → double → triple → single. */
    boolean cycleBond(MolBond b) {
        int t = b.getType();
        // Any bond type other than single overrides cycling and is set directly. With single, the
        // order goes 1 to 2 to 3 and back to 1, and any other current type becomes 1.
        b.setType(bondType != MolBond.SINGLE ? bondType : t == 1 ? 2 : t == 2 ? 3 : 1);
        historize();
        return true;
    }

    /**
     * Puts down the graphics objects of the tool's document, spanned from the press to the
     * release point.
     */
    boolean insertObjects(Molecule template, Point p1, Point p2) {
        MDocument d = template != null ? template.getDocument() : null;
        if (d == null || d.getObjectCount() < 2)
            return false;
        // A drag shorter than 4 pixels is widened to 80 pixels to the right, and for a rectangle
        // also 50 pixels down.
        if (p1.distance(p2) < 4)
            p2 = new Point(p1.x + 80, p1.y + (d.getObject(1) instanceof MRectangle ? 50 : 0));
        DPoint3 a = toModel(p1), b = toModel(p2);
        for (int i = 1; i < d.getObjectCount(); i++) {
            // Each template object is cloned, so the tool keeps its own.
            MObject o = (MObject)d.getObject(i).clone();
            if (o instanceof MTextBox) {
                MTextBox tb = (MTextBox)o;
                String s = panel != null ? panel.askText("Text", tb.getText()) : tb.getText();
                // An empty or cancelled text stops the insertion and returns false.
                if (s == null || s.length() == 0)
                    return false;
                tb.setText(s);
                // A text box is anchored at the press point; the release point is not used for it.
                tb.setCorner(new MPoint(a));
            } else if (o instanceof MRectangle) {
                // A rectangle is rebuilt with its opposite corners at the press and release
                // points.
                o = new MRectangle(new MPoint(a), new MPoint(b));
            } else if (o instanceof MPolyline) {
                ((MPolyline)o).setPoints(new MPoint[] {new MPoint(a), new MPoint(b)});
            }
            o.setSelected(false);
            // Appended at the end, so it is drawn on top.
            doc.addObject(o);
        }
        historize();
        return true;
    }

    // ---------------------------------------------------------------- atom edits

    public void setCharge(MolAtom a, int charge) {
        if (a == null)
            return;
        a.setCharge(charge);
        historize();
    }

    public void setRadical(MolAtom a, int radical) {
        if (a == null)
            return;
        a.setRadical(radical);
        historize();
    }

    /**
     * @param isotope the mass number; bit 0x1000 asks for the special symbol (D, T)
     */
    public void setIsotope(MolAtom a, int isotope) {
        if (a == null)
            return;
        // Bit 0x1000 is masked out of the mass number. E.g. 0x1002 gives mass number 2 with the
        // special symbol preferred, while plain 2 gives mass number 2 without it.
        a.setMassno(isotope & ~0x1000);
        a.setSpecIsotopeSymbolPreferred((isotope & 0x1000) != 0);
        historize();
    }

    public void setAtomMap(MolAtom a, int map) {
        if (a == null)
            return;
        a.setAtomMap(map);
        historize();
    }

    /**
     * Makes the atom an R-group atom with the given number (0: a plain R).
     */
    public void setRGroup(MolAtom a, int rgroup) {
        if (a == null)
            return;
        a.setAtno(MolAtom.RGROUP);
        a.setRgroup(rgroup);
        // Charge and mass number are cleared as well.
        a.setCharge(0);
        a.setMassno(0);
        historize();
    }

    /**
     * @param stereo the group type (0 none, 1 absolute, 2 or, 3 and) in the low 16 bits, the
     * group number above
     */
    public void setEnhancedStereo(MolAtom a, Integer stereo) {
        if (a == null || stereo == null)
            return;
        int v = stereo.intValue();
        // E.g. (3 << 16) | 2 gives group type 2 (or) and group number 3; the unsigned shift keeps
        // a negative value from giving a negative number.
        a.setStereoGroupType(v & 0xffff);
        a.setStereoGroupNumber(v >>> 16);
        historize();
    }

    public void setReactionStereo(MolAtom a, int v) {
        if (a == null)
            return;
        a.setReactionStereo(v);
        historize();
    }

    /**
     * Makes the atom a link node repeated <code>1..reps</code> times (1: an ordinary atom); its
     * outer bonds (kept as indexes into its bonds) are its first two.
     */
    public void setLinkNode(MolAtom a, int reps) {
        if (a == null)
            return;
        a.setMinRepetitions(1);
        a.setMaxRepetitions(reps);
        // When reps is above 1, outer slot k holds bond index k if the atom has that bond, else
        // -1; reps of 1 clears both slots.
        for (int k = 0; k < 2; k++)
            a.setLinkNodeOuterAtom(k, reps > 1 && a.getBondCount() > k ? k : -1);
        historize();
    }

    public void doRemoveAtom(MolAtom a) {
        if (a == null)
            return;
        Molecule m = getMol();
        if (a instanceof SgroupAtom) {
            Sgroup sg = ((SgroupAtom)a).getSgroup();
            // A contracted group is expanded first, so that its hidden atoms are in the molecule
            // and are removed with it.
            if (sg instanceof Expandable)
                ((Expandable)sg).expand(0);
            // The whole group goes: all of its atoms, then the group itself.
            removeAtoms(m, sg.getAtomArray());
            m.removeSgroup(sg);
        } else
            m.removeNode(a);
        historize();
    }

    private static void removeAtoms(Molecule m, MolAtom[] atoms) {
        for (int i = 0; i < atoms.length; i++)
            if (m.contains(atoms[i]))
                m.removeNode(atoms[i]);
    }

    /**
     * Removes the selected atoms, bonds and objects.
     *
     * @return whether anything was removed
     */
    public boolean deleteSelection() {
        Molecule m = getMol();
        boolean any = false;
        // Selected items are gathered first, since each removal changes the molecule's indices.
        List atoms = new ArrayList(), bonds = new ArrayList();
        for (int i = 0; i < m.getAtomCount(); i++)
            if (m.getAtom(i).isSelected())
                atoms.add(m.getAtom(i));
        for (int i = 0; i < m.getBondCount(); i++)
            if (m.getBond(i).isSelected())
                bonds.add(m.getBond(i));
        for (Iterator it = bonds.iterator(); it.hasNext();) {
            MolBond b = (MolBond)it.next();
            // A bond may already be gone, so contains guards each removal; bonds are removed
            // before atoms.
            if (m.contains(b)) {
                m.removeEdge(b);
                any = true;
            }
        }
        for (Iterator it = atoms.iterator(); it.hasNext();) {
            MolAtom a = (MolAtom)it.next();
            if (m.contains(a)) {
                m.removeNode(a);
                any = true;
            }
        }
        // Objects are removed from the highest index down, so the indices still to visit stay
        // valid; index 0 is never removed.
        for (int i = doc.getObjectCount() - 1; i >= 1; i--)
            if (doc.getObject(i).isSelected()) {
                doc.removeObject(i);
                any = true;
            }
        // When nothing was removed, no history entry is made.
        if (any)
            historize();
        return any;
    }

    // ---------------------------------------------------------------- object edits

    public void removeObject(MObject o) {
        // indexOf below 1 means the object is absent or is index 0; both cases are left alone.
        if (o == null || doc.indexOf(o) < 1)
            return;
        doc.removeObject(o);
        historize();
    }

    public void moveObjectToFront(MObject o) {
        if (o == null || doc.indexOf(o) < 1)
            return;
        doc.removeObject(o);
        // Re-added at the end, so it is drawn last and tested first by updatePointed.
        doc.addObject(o);
        historize();
    }

    public void moveObjectToBack(MObject o) {
        if (o == null || doc.indexOf(o) < 1)
            return;
        doc.removeObject(o);
        // Inserted at 1, the lowest graphics index, so it is drawn first, under the others.
        doc.addObject(o, 1);
        historize();
    }

    // ---------------------------------------------------------------- S-group edits

    /**
     * Makes the selected atoms an abbreviation group with the given name.
     *
     * @return the group, <code>null</code> if nothing is selected
     */
    public SuperatomSgroup createGroup(String name) {
        MoleculeGraph sel = getSelectionDocument().getMainMoleculeGraph();
        if (sel.getAtomCount() == 0)
            return null;
        Molecule m = getMol();
        SuperatomSgroup sg = new SuperatomSgroup(m);
        // Every selected atom of the main graph joins the group, and the given name becomes its
        // subscript.
        for (int i = 0; i < sel.getAtomCount(); i++)
            sg.addAtom(sel.getAtom(i));
        sg.setSubscript(name);
        m.addSgroup(sg);
        historize();
        return sg;
    }

    /**
     * @return whether any group can be contracted (<code>true</code>) or expanded
     */
    public boolean hasContractableOrExpandableSgroup(boolean contractable) {
        Molecule m = getMol();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof Expandable && ((Expandable)sg).isExpanded() == contractable)
                return true;
        }
        return false;
    }

    /**
     * Contracts or expands the group of the argument, or every group if it is <code>null</code>.
     */
    public void contractOrExpand(SgroupPO po, boolean contract) {
        Molecule m = getMol();
        // With no argument, every group of the molecule is handled.
        Sgroup[] sgs = po != null ? new Sgroup[] {po.getSgroup()} : m.getSgroupArray();
        boolean any = false;
        for (int i = 0; i < sgs.length; i++) {
            if (sgs[i] instanceof Expandable) {
                Expandable e = (Expandable)sgs[i];
                // Only groups not already in the wanted state are touched; any records whether at
                // least one really changed.
                if (contract && e.isExpanded())
                    any |= e.contract(0);
                else if (!contract && !e.isExpanded())
                    any |= e.expand(0);
            }
        }
        if (any) {
            // The selection is cleared before the entry is recorded.
            clearSelection();
            historize();
        }
    }

    /** @return whether there is any group to ungroup */
    public boolean hasUngroupableGroup() {
        // A group of any kind counts.
        return getMol().getSgroupCount() > 0;
    }

    /** @return whether a group has an atom among the given ones */
    public boolean hasUngroupableGroup(Set atoms) {
        Molecule m = getMol();
        for (int i = 0; i < m.getSgroupCount(); i++)
            if (hasUngroupableGroupOf(m.getSgroup(i), atoms))
                return true;
        return false;
    }

    /**
     * @return the group whose atoms are exactly the atoms of the graph (or whose contracted atom
     * it is), <code>null</code> if none
     */
    public SgroupPO getSgroupPO(MoleculeGraph g) {
        if (g == null || g.getAtomCount() == 0)
            return null;
        // A single atom of a contracted group picks its group directly.
        if (g.getAtomCount() == 1 && g.getAtom(0) instanceof SgroupAtom)
            return new SgroupPO(((SgroupAtom)g.getAtom(0)).getSgroup());
        Set atoms = new HashSet();
        for (int i = 0; i < g.getAtomCount(); i++)
            atoms.add(g.getAtom(i));
        Molecule m = getMol();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // A group matches only with exactly the graph's atoms: the same count, and every group
            // atom in the set, so order does not matter. E.g. a selection of atoms 1 and 2 matches
            // a group of 2 and 1, but not a group of 1, 2 and 3.
            if (sg.getAtomCount() != atoms.size())
                continue;
            boolean same = true;
            for (int k = 0; k < sg.getAtomCount() && same; k++)
                same = atoms.contains(sg.getAtom(k));
            if (same)
                return new SgroupPO(sg);
        }
        return null;
    }

    /**
     * Removes the group and its atoms.
     */
    public void removeSgroup(SgroupPO po) {
        if (po == null)
            return;
        Sgroup sg = po.getSgroup();
        Molecule m = getMol();
        if (sg instanceof Expandable && !((Expandable)sg).isExpanded())
            ((Expandable)sg).expand(0);
        removeAtoms(m, sg.getAtomArray());
        m.removeSgroup(sg);
        historize();
    }

    /**
     * Dissolves the group (its atoms stay), or if the argument is <code>null</code>, the groups
     * having selected atoms (every group when nothing is selected).
     */
    public void ungroupSgroup(SgroupPO po) {
        Molecule m = getMol();
        List list = new ArrayList();
        if (po != null)
            list.add(po.getSgroup());
        else {
            Set sel = new HashSet();
            MoleculeGraph g = getSelectionDocument().getMainMoleculeGraph();
            for (int i = 0; i < g.getAtomCount(); i++)
                sel.add(g.getAtom(i));
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                // An empty selection takes every group.
                if (sel.isEmpty() || hasUngroupableGroupOf(sg, sel))
                    list.add(sg);
            }
        }
        if (list.isEmpty())
            return;
        for (Iterator it = list.iterator(); it.hasNext();) {
            Sgroup sg = (Sgroup)it.next();
            if (sg instanceof Expandable && !((Expandable)sg).isExpanded())
                ((Expandable)sg).expand(0);
            m.removeSgroup(sg);
        }
        historize();
    }

    private static boolean hasUngroupableGroupOf(Sgroup sg, Set atoms) {
        // A superatom group also counts when its own group atom is among the given atoms.
        if (sg instanceof SuperatomSgroup && atoms.contains(((SuperatomSgroup)sg).getSgroupAtom()))
            return true;
        for (int k = 0; k < sg.getAtomCount(); k++)
            if (atoms.contains(sg.getAtom(k)))
                return true;
        return false;
    }

    /**
     * @return whether two or more selected bracketed groups of the same type can be merged
     */
    public boolean isBracketMergePossible() {
        return mergeableGroups().size() > 1;
    }

    private List mergeableGroups() {
        Molecule m = getMol();
        List list = new ArrayList();
        // The first qualifying group fixes the type, and later groups of other types are skipped.
        // Groups without brackets, groups without atoms, data groups and groups with any
        // unselected atom never qualify.
        int type = -1;
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (!sg.hasBrackets() || sg.getAtomCount() == 0 || sg instanceof DataSgroup)
                continue;
            boolean all = true;
            for (int k = 0; k < sg.getAtomCount() && all; k++)
                all = sg.getAtom(k).isSelected();
            if (all && (type < 0 || sg.getType() == type)) {
                type = sg.getType();
                list.add(sg);
            }
        }
        return list;
    }

    /**
     * Merges the selected bracketed groups of one type into the first of them.
     */
    public void mergeBrackets() {
        List list = mergeableGroups();
        if (list.size() < 2)
            return;
        Molecule m = getMol();
        Sgroup first = (Sgroup)list.get(0);
        for (int i = 1; i < list.size(); i++) {
            Sgroup sg = (Sgroup)list.get(i);
            for (int k = 0; k < sg.getAtomCount(); k++)
                if (first.indexOf(sg.getAtom(k)) < 0)
                    first.addAtom(sg.getAtom(k));
            m.removeSgroup(sg);
        }
        historize();
    }

    /**
     * Sets the field name and value of a data group.
     */
    public void editData(DataSgroup sg, String field, String value) {
        sg.setFieldName(field);
        sg.setData(value);
        historize();
    }

    // ---------------------------------------------------------------- mouse

    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        setPointer(e.getX(), e.getY());
        // Drags and selection moves are measured from the press point.
        pressed.setLocation(pointer);
        last.setLocation(pointer);
        copyDragging = false;
        // The right button or the popup trigger opens the context menu, and the tool sees no
        // press.
        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
            if (panel != null)
                panel.showEditorPopup(this, e.getX(), e.getY());
            return;
        }
        // A nonzero answer from the tool means that it changed the document, which is then
        // recorded.
        if (sm.buttonDown(e.getClickCount() > 1, e.getModifiersEx()) != 0)
            historize();
        repaint();
    }

    public void mouseDragged(MouseEvent e) {
        // Only left-button drags are passed on.
        if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0)
            return;
        setPointer(e.getX(), e.getY());
        // Once a copy drag starts, it lasts until release, and only a preview is drawn meanwhile.
        if (copyDragging || sm.pointerCopyDrag(e.getModifiersEx())) {
            copyDragging = true;
            repaint();
            return;
        }
        if (sm.pointerDrag(e.getModifiersEx()))
            repaint();
    }

    public void mouseReleased(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        setPointer(e.getX(), e.getY());
        // A copy drag ends by putting the tool's objects down between the press and release
        // points. Otherwise the tool handles the release, and the change is recorded when it
        // answers nonzero.
        if (copyDragging || sm.pointerCopyDrag(e.getModifiersEx())) {
            copyDragging = false;
            insertObjects(sm.getMol(), pressed, pointer);
        } else if (sm.buttonUp(e.getModifiersEx(), e.getClickCount() > 1) != 0)
            historize();
        repaint();
    }

    public void mouseMoved(MouseEvent e) {
        // The previous pointed items are kept, so a repaint happens only when the highlight
        // changes.
        MolAtom a = pointedAtom;
        MolBond b = pointedBond;
        MObject o = pointedObject;
        setPointer(e.getX(), e.getY());
        sm.pointerMove(e.getModifiersEx());
        if (a != pointedAtom || b != pointedBond || o != pointedObject)
            repaint();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // ---------------------------------------------------------------- painting

    public Dimension getPreferredSize() {
        return new Dimension(560, 420);
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D)g0.create();
        try {
            Dimension d = getSize();
            g.setColor(panel != null ? panel.getMolbg() : Color.white);
            g.fillRect(0, 0, d.width, d.height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The origin is fixed before anything is drawn, since the objects are drawn through
            // toScreen.
            checkOrigin();
            // Objects are drawn first, in index order, so the molecule is drawn over them.
            for (int i = 1; i < doc.getObjectCount(); i++)
                paintObject(g, doc.getObject(i));
            Molecule m = getMol();
            painter.setScreen(d);
            painter.setScale(scale);
            // The molecule is drawn on a translated copy, so the painter works relative to the
            // origin; the copy is then disposed, and g keeps its own transform.
            Graphics2D mg = (Graphics2D)g.create();
            mg.translate(originX, originY);
            painter.paintMolecule(mg, m);
            mg.dispose();
            paintSgroups(g, m);
            paintPointed(g);
            if (selectionShape != null) {
                g.setColor(new Color(0, 120, 255));
                // Dashed stroke: 4 pixels on, 3 off.
                g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 3}, 0));
                g.draw(selectionShape);
            }
            if (copyDragging) {
                g.setColor(Color.gray);
                g.setStroke(new BasicStroke(1));
                // During a copy drag a rectangle tool previews its rectangle from the press point
                // to the pointer; any other tool previews a line.
                Object o = sm instanceof MObjectSM ? ((MObjectSM)sm).getMObject() : null;
                if (o instanceof MRectangle)
                    g.draw(new Rectangle2D.Double(Math.min(pressed.x, pointer.x), Math.min(pressed.y, pointer.y),
                                                  Math.abs(pointer.x - pressed.x), Math.abs(pointer.y - pressed.y)));
                else
                    g.drawLine(pressed.x, pressed.y, pointer.x, pointer.y);
            }
            // While a bond is dragged from an atom, a line runs from that atom to the pointer.
            if (sm instanceof AtomSM && ((AtomSM)sm).getDragStart() != null) {
                MolAtom a = ((AtomSM)sm).getDragStart();
                Point p = toScreen(a.getX(), a.getY());
                g.setColor(Color.gray);
                g.setStroke(new BasicStroke(1));
                g.drawLine(p.x, p.y, pointer.x, pointer.y);
            }
        } finally {
            // g is a copy of the given graphics, so the hints, colors and strokes set here do not
            // carry over.
            g.dispose();
        }
    }

    private void paintPointed(Graphics2D g) {
        g.setColor(new Color(0, 180, 0, 140));
        g.setStroke(new BasicStroke(2));
        if (pointedAtom != null) {
            Point p = toScreen(pointedAtom.getX(), pointedAtom.getY());
            // An 18-pixel circle centered on the atom.
            g.drawOval(p.x - 9, p.y - 9, 18, 18);
        } else if (pointedBond != null) {
            Point p1 = toScreen(pointedBond.getAtom1().getX(), pointedBond.getAtom1().getY());
            Point p2 = toScreen(pointedBond.getAtom2().getX(), pointedBond.getAtom2().getY());
            // A wide round stroke highlights the whole bond.
            g.setStroke(new BasicStroke(8, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(p1.x, p1.y, p2.x, p2.y);
        } else if (pointedObject != null) {
            Shape s = objectShape(pointedObject);
            if (s != null)
                g.draw(s.getBounds2D());
        }
    }

    /** Draws brackets around the expanded groups that have them, with the subscript. */
    private void paintSgroups(Graphics2D g, Molecule m) {
        if (m == null)
            return;
        g.setStroke(new BasicStroke(1.5f));
        g.setFont(new Font("SansSerif", Font.PLAIN, 11));
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // Contracted groups and empty groups get no brackets.
            if (sg.getAtomCount() == 0 || (sg instanceof Expandable && !((Expandable)sg).isExpanded()))
                continue;
            Rectangle2D r = null;
            for (int k = 0; k < sg.getAtomCount(); k++) {
                MolAtom a = sg.getAtom(k);
                // Member atoms that are not in the molecule are skipped, and a group with none
                // left draws nothing.
                if (!m.contains(a))
                    continue;
                Point p = toScreen(a.getX(), a.getY());
                // Each atom adds a 20 by 24 pixel box around its screen point, and the brackets
                // span the union of these boxes.
                Rectangle2D q = new Rectangle2D.Double(p.x - 10, p.y - 12, 20, 24);
                r = r == null ? q : r.createUnion(q);
            }
            if (r == null)
                continue;
            g.setColor(sg instanceof SuperatomSgroup ? new Color(120, 120, 200) : Color.black);
            int x0 = (int)r.getMinX(), x1 = (int)r.getMaxX(), y0 = (int)r.getMinY(), y1 = (int)r.getMaxY();
            // Left and right bars, each with 5-pixel hooks turned inward at top and bottom.
            g.drawLine(x0, y0, x0, y1);
            g.drawLine(x0, y0, x0 + 5, y0);
            g.drawLine(x0, y1, x0 + 5, y1);
            g.drawLine(x1, y0, x1, y1);
            g.drawLine(x1, y0, x1 - 5, y0);
            g.drawLine(x1, y1, x1 - 5, y1);
            // A data group shows "field=value" and other groups show their subscript, at the lower
            // right corner.
            String s = sg instanceof DataSgroup ? ((DataSgroup)sg).getFieldName() + "=" + ((DataSgroup)sg).getData()
                : sg.getSubscript();
            if (s != null && s.length() > 0)
                g.drawString(s, x1 + 2, y1 + 4);
        }
    }

    private Shape objectShape(MObject o) {
        if (o instanceof MTextBox) {
            MTextBox t = (MTextBox)o;
            // A text box without a point has no shape, so it is neither drawn nor pointable.
            if (t.getPointCount() == 0)
                return null;
            DPoint3 p = t.getPoint(0).getLocation();
            Point s = toScreen(p.x, p.y);
            Font f = getFont() != null ? getFont() : new Font("SansSerif", Font.PLAIN, 12);
            int w = getFontMetrics(f).stringWidth(t.getText());
            // The box spans the text width plus 2 pixels on each side and the font size plus 6
            // pixels in height, with the anchor point near its lower edge.
            return new Rectangle2D.Double(s.x - 2, s.y - f.getSize() - 2, w + 4, f.getSize() + 6);
        }
        // Other objects need a polyline with at least two points and a non-null first point;
        // anything else has no shape.
        if (!(o instanceof MPolyline) || o.getPointCount() < 2 || o.getPoint(0) == null)
            return null;
        MPolyline l = (MPolyline)o;
        Path2D path = new Path2D.Double();
        int n = l.getPointCount();
        for (int i = 0; i < n; i++) {
            DPoint3 p = l.getPoint(i).getLocation();
            Point s = toScreen(p.x, p.y);
            if (i == 0)
                path.moveTo(s.x, s.y);
            else if (o instanceof MEFlow) {
                DPoint3 p0 = l.getPoint(i - 1).getLocation();
                Point s0 = toScreen(p0.x, p0.y);
                double mx = (s0.x + s.x) / 2.0, my = (s0.y + s.y) / 2.0;
                double dx = s.x - s0.x, dy = s.y - s0.y;
                // An electron-flow segment is a quadratic curve whose control point sits 0.4
                // segment lengths off the midpoint, at a right angle to the segment. E.g. from (0,
                // 0) to (100, 0) the control point is (50, -40), so the curve bulges upward on
                // screen.
                path.quadTo(mx + dy * 0.4, my - dx * 0.4, s.x, s.y);
            } else
                path.lineTo(s.x, s.y);
        }
        // Rectangles pass the polyline test above, and their outline is closed here.
        if (o instanceof MRectangle)
            path.closePath();
        return path;
    }

    private void paintObject(Graphics2D g, MObject o) {
        Shape s = objectShape(o);
        if (s == null)
            return;
        Color c = o.getColor() != null ? o.getColor() : Color.black;
        if (o instanceof MTextBox) {
            // The text is drawn 2 pixels in from the left edge of the box objectShape measured and
            // 5 pixels above its bottom.
            Rectangle2D r = s.getBounds2D();
            g.setColor(c);
            g.setFont(getFont() != null ? getFont() : new Font("SansSerif", Font.PLAIN, 12));
            g.drawString(((MTextBox)o).getText(), (float)r.getX() + 2, (float)r.getMaxY() - 5);
        } else {
            g.setColor(c);
            g.setStroke(new BasicStroke(1.5f));
            g.draw(s);
            // Rectangles get no arrowhead.
            if (o instanceof MPolyline && !(o instanceof MRectangle))
                paintArrowHead(g, (MPolyline)o);
        }
        if (o.isSelected()) {
            g.setColor(new Color(0, 160, 255, 90));
            g.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // A selected text box is haloed along its bounds, and other objects along their
            // outline.
            g.draw(o instanceof MTextBox ? s.getBounds2D() : s);
        }
    }

    private void paintArrowHead(Graphics2D g, MPolyline l) {
        int n = l.getPointCount();
        boolean eflow = l instanceof MEFlow;
        // A plain polyline draws a head only when its head flags are set; an electron flow always
        // draws one.
        if (!eflow && l.getArrowFlags(MPolyline.HEAD) == 0)
            return;
        // The head follows the last segment, from point n-2 to point n-1.
        DPoint3 a = l.getPoint(n - 2).getLocation(), b = l.getPoint(n - 1).getLocation();
        Point pa = toScreen(a.x, a.y), pb = toScreen(b.x, b.y);
        double dx = pb.x - pa.x, dy = pb.y - pa.y;
        if (eflow) {
            // the tangent of the curve at its end
            double mx = (pa.x + pb.x) / 2.0 + dy * 0.4, my = (pa.y + pb.y) / 2.0 - dx * 0.4;
            // The direction runs from the curve's control point to its end, the same control point
            // objectShape uses.
            dx = pb.x - mx;
            dy = pb.y - my;
        }
        double len = Math.hypot(dx, dy);
        // A last segment shorter than a pixel gives no direction, so no head is drawn.
        if (len < 1)
            return;
        // The head is 10 pixels long and 5 wide on each side of its axis. E.g. ending at (100, 0)
        // and heading along +x, the barbs are at (90, 5) and (90, -5).
        double ux = dx / len, uy = dy / len, h = 10, w = 5;
        Path2D head = new Path2D.Double();
        head.moveTo(pb.x, pb.y);
        head.lineTo(pb.x - ux * h - uy * w, pb.y - uy * h + ux * w);
        // A half arrow replaces the second barb with the axis point, so only one side is filled.
        boolean half = (l.getArrowFlags(MPolyline.HEAD) & MPolyline.ARROW_HALF_MASK) != 0;
        if (!half)
            head.lineTo(pb.x - ux * h + uy * w, pb.y - uy * h - ux * w);
        else
            head.lineTo(pb.x - ux * h, pb.y - uy * h);
        head.closePath();
        g.fill(head);
    }
}
