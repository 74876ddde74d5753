package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The drawing tool for an atom (or a small structure): a click on empty space puts it down, a
 * click on an atom changes that atom into it, a drag from an atom draws a bond to a new atom of
 * this kind (or to the atom the drag ends on), and a click on a bond cycles its order.
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    private final Molecule mol;
    private transient MolAtom from;
    private transient boolean dragged;
    /** Whether the press put down a new atom. */
    private transient boolean created;

    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        mol = new Molecule(null, atom);
    }

    /**
     * A tool that puts down a whole structure.
     */
    AtomSM(MolEditor editor, Molecule m) {
        super(editor);
        mol = m;
    }

    protected AtomSM(AtomSM a) {
        super(a);
        mol = a.mol;
    }

    public Molecule getMol() {
        return mol;
    }

    public Object clone() {
        return new AtomSM(this);
    }

    public int buttonDown(boolean doubleclick, int modifiers) {
        from = editor.getPointedAtom();
        dragged = false;
        created = false;
        // an atom goes down where the button is pressed, so that a drag draws a bond from it
        if (from == null && editor.getPointedBond() == null && mol.isAtom()) {
            from = editor.putDown(mol);
            created = from != null;
        }
        return 0;
    }

    public boolean pointerDrag(int rawModifiers) {
        dragged = from != null;
        return dragged;
    }

    public int buttonUp(int rawModifiers, boolean doubleclick) {
        MolAtom a = from;
        from = null;
        if (a != null && dragged) {
            MolAtom to = editor.getPointedAtom();
            if (to == a)
                return 0;
            editor.addBondFrom(a, to, mol.isAtom() ? mol.getAtom(0) : null);
            return 0;
        }
        if (created)
            return 0;
        if (a != null) {
            if (mol.isAtom())
                editor.changeAtom(a, mol.getAtom(0));
            return 0;
        }
        MolBond b = editor.getPointedBond();
        if (b != null)
            editor.cycleBond(b);
        else
            editor.putDown(mol);
        return 0;
    }

    /**
     * @return the atom a drag started from, <code>null</code> if none
     */
    MolAtom getDragStart() {
        return dragged ? from : null;
    }
}
