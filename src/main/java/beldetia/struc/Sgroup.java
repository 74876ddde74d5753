package beldetia.struc;

import java.io.Serializable;

/**
 * A structural group (S-group) of a molecule: a set of its atoms with a type, a subscript, a
 * connectivity and an optional parent S-group.
 */
public class Sgroup implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public static final int ST_GENERIC = 0;
    public static final int ST_MULTIPLE = 1;
    public static final int ST_DATA = 2;
    public static final int ST_SUPERATOM = 3;
    public static final int ST_MIXTURE = 4;
    public static final int ST_MONOMER = 5;
    public static final int ST_MER = 6;
    public static final int ST_COPOLYMER = 7;
    public static final int ST_COMPONENT = 8;
    public static final int ST_FORMULATION = 9;
    public static final int ST_SRU = 10;
    public static final int ST_CROSSLINK = 11;
    public static final int ST_GRAFT = 12;
    public static final int ST_MODIFICATION = 13;
    public static final int ST_MULTICENTER = 14;
    public static final int ST_ANY = 15;

    /** Connectivity values. */
    public static final int CONN_EU = 0;
    public static final int CONN_HH = 1;
    public static final int CONN_HT = 2;

    protected int sgroupType;
    /** The atoms of the group (references, not re-parented). */
    protected SelectionMolecule sgroupGraph = new SelectionMolecule();

    private Molecule parentMolecule;
    private Sgroup parentSgroup;
    private int connectivity = CONN_EU;
    private String subscript = "";

    public Sgroup(Molecule parent, int type) {
        parentMolecule = parent;
        sgroupType = type;
    }

    /**
     * Copy of src for the molecule parent: the atoms of src are mapped by their index in the
     * parent molecule of src to the atoms of parent.
     */
    protected Sgroup(Sgroup src, Molecule parent, Sgroup origParentSgroup) {
        sgroupType = src.sgroupType;
        connectivity = src.connectivity;
        subscript = src.subscript;
        parentMolecule = parent;
        Molecule sp = src.parentMolecule;
        for (int i = 0; i < src.getAtomCount(); i++) {
            MolAtom a = src.getAtom(i);
            int idx = (sp != null) ? sp.indexOf(a) : -1;
            if (parent != null && idx >= 0 && idx < parent.getAtomCount())
                sgroupGraph.add(parent.getAtom(idx));
            else if (parent == null)
                sgroupGraph.add(a);
        }
    }

    public Sgroup cloneSgroup(Molecule parent, Sgroup origSgrpParent) {
        return new Sgroup(this, parent, origSgrpParent);
    }

    public int getType() {
        return sgroupType;
    }

    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    public void setParentMolecule(Molecule m) {
        parentMolecule = m;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void setParentSgroup(Sgroup sg) {
        parentSgroup = sg;
    }

    /** Whether this group is sg or lies (at any depth) inside it. */
    public boolean isDescendantOf(Sgroup sg) {
        for (Sgroup g = this; g != null; g = g.parentSgroup)
            if (g == sg)
                return true;
        return false;
    }

    public SelectionMolecule getSgroupGraph() {
        return sgroupGraph;
    }

    public int getAtomCount() {
        return sgroupGraph.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return sgroupGraph.getAtom(i);
    }

    public MolAtom[] getAtomArray() {
        return sgroupGraph.getAtomArray();
    }

    public int indexOf(MolAtom a) {
        return sgroupGraph.indexOf(a);
    }

    public boolean hasAtom(MolAtom a) {
        return sgroupGraph.contains(a);
    }

    public void addAtom(MolAtom a) {
        sgroupGraph.add(a);
    }

    public void removeAtom(MolAtom a) {
        sgroupGraph.removeNode(a);
    }

    /**
     * Puts atom b in the place of atom a (if a is in the group).
     * @param opts options of the subclasses
     */
    public void replaceAtom(MolAtom a, MolAtom b, int opts) {
        int i = sgroupGraph.indexOf(a);
        if (i >= 0)
            sgroupGraph.setNode(i, b);
    }

    /** The bonds joining an atom of the group to an atom outside it. */
    public MolBond[] findCrossingBonds() {
        java.util.ArrayList v = new java.util.ArrayList();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (!sgroupGraph.contains(b.getOtherAtom(a)))
                    v.add(b);
            }
        }
        return (MolBond[]) v.toArray(new MolBond[v.size()]);
    }

    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    /** The bracket subscript (never null). */
    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = (s != null) ? s : "";
    }

    public String getSuperscript() {
        return "";
    }

    public boolean hasBrackets() {
        return true;
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    public String toString() {
        return getClass().getName() + "[type=" + sgroupType + ",atoms=" + getAtomCount() + "]";
    }
}
