package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * An abbreviation group (superatom): its atoms can be replaced in the molecule by one
 * SgroupAtom labelled with the subscript (contracted), and put back (expanded).
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    private boolean contracted;
    private SgroupAtom sgroupAtom;
    /** While contracted: for each crossing bond, the inner atom it was attached to. */
    private MolAtom[] innerAtoms;
    private MolBond[] crossing;

    public SuperatomSgroup(Molecule parent) {
        super(parent, ST_SUPERATOM);
    }

    protected SuperatomSgroup(SuperatomSgroup sg, Molecule parent, Sgroup origParentSgroup) {
        super(sg, parent, origParentSgroup);
    }

    public Sgroup cloneSgroup(Molecule parent, Sgroup origSgrpParent) {
        return new SuperatomSgroup(this, parent, origSgrpParent);
    }

    public boolean isContracted() {
        return contracted;
    }

    public boolean isExpanded() {
        return !contracted;
    }

    public boolean hasBrackets() {
        return false;
    }

    public SgroupAtom getSgroupAtom() {
        return sgroupAtom;
    }

    /**
     * Replaces the group atoms in the parent molecule by one SgroupAtom at their centre; the
     * crossing bonds are moved to it.
     */
    public boolean contract(int opts) {
        Molecule mol = getParentMolecule();
        if (contracted || mol == null || getAtomCount() == 0)
            return false;
        crossing = findCrossingBonds();
        innerAtoms = new MolAtom[crossing.length];
        sgroupAtom = new SgroupAtom(this);
        double x = 0, y = 0, z = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            x += getAtom(i).getX();
            y += getAtom(i).getY();
            z += getAtom(i).getZ();
        }
        sgroupAtom.setXYZ(x / n, y / n, z / n);
        mol.add(sgroupAtom);
        for (int i = 0; i < crossing.length; i++) {
            MolBond b = crossing[i];
            MolAtom in = (indexOf(b.getAtom1()) >= 0) ? b.getAtom1() : b.getAtom2();
            MolAtom out = b.getOtherAtom(in);
            innerAtoms[i] = in;
            mol.removeEdge(b);
            MolBond nb = b.cloneBond(in == b.getAtom1() ? sgroupAtom : out,
                in == b.getAtom1() ? out : sgroupAtom);
            mol.add(nb);
            crossing[i] = nb;
        }
        MolAtom[] atoms = getAtomArray();
        for (int i = 0; i < atoms.length; i++)
            detach(mol, atoms[i]);
        contracted = true;
        return true;
    }

    /** Removes the atom from the molecule but keeps its bonds inside the group. */
    private void detach(Molecule mol, MolAtom a) {
        MolBond[] bonds = new MolBond[a.getBondCount()];
        for (int i = 0; i < bonds.length; i++)
            bonds[i] = a.getBond(i);
        hidden.add(a);
        for (int i = 0; i < bonds.length; i++)
            if (!hiddenBonds.contains(bonds[i]))
                hiddenBonds.add(bonds[i]);
        for (int i = 0; i < bonds.length; i++)
            mol.removeEdge(bonds[i]);
        mol.removeNode(a, 0);
        sgroupGraph.add(a);
    }

    private java.util.ArrayList hidden = new java.util.ArrayList();
    private java.util.ArrayList hiddenBonds = new java.util.ArrayList();

    /** Puts the group atoms back and moves the crossing bonds back to them. */
    public boolean expand(int opts) {
        Molecule mol = getParentMolecule();
        if (!contracted || mol == null)
            return false;
        for (int i = 0; i < hidden.size(); i++)
            mol.add((MolAtom) hidden.get(i));
        for (int i = 0; i < hiddenBonds.size(); i++)
            mol.add((MolBond) hiddenBonds.get(i));
        for (int i = 0; i < crossing.length; i++) {
            MolBond b = crossing[i];
            MolAtom out = b.getOtherAtom(sgroupAtom);
            mol.removeEdge(b);
            if (out != null)
                mol.add(b.cloneBond(b.getAtom1() == sgroupAtom ? innerAtoms[i] : out,
                    b.getAtom1() == sgroupAtom ? out : innerAtoms[i]));
        }
        mol.removeNode(sgroupAtom);
        hidden.clear();
        hiddenBonds.clear();
        sgroupAtom = null;
        contracted = false;
        return true;
    }
}
