package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point attached to one or more atoms: it lies at the centre of the atoms (the atom itself,
 * or the middle of a bond for two atoms).
 */
public class MAtomSetPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private MolAtom[] atoms;

    public MAtomSetPoint(MolAtom atom) {
        this(new MolAtom[] {atom});
    }

    public MAtomSetPoint(MolAtom[] atoms) {
        super(0, 0, 0);
        this.atoms = atoms.clone();
    }

    protected MAtomSetPoint(MAtomSetPoint p) {
        super(p);
        atoms = p.atoms.clone();
    }

    public Object clone() {
        return new MAtomSetPoint(this);
    }

    public MolAtom[] getAtoms() {
        return atoms.clone();
    }

    public int getAtomCount() {
        return atoms.length;
    }

    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < atoms.length; i++)
            if (atoms[i] == a)
                return true;
        return false;
    }

    public void getLocation(DPoint3 dst, CTransform3D t) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < atoms.length; i++) {
            x += atoms[i].getX();
            y += atoms[i].getY();
            z += atoms[i].getZ();
        }
        int n = Math.max(atoms.length, 1);
        dst.x = x / n;
        dst.y = y / n;
        dst.z = z / n;
        if (t != null)
            t.transform(dst);
    }

    /** The point follows its atoms; it is moved by moving them. */
    public void transform(CTransform3D t, int opt, CTransform3D t2) {
    }
}
