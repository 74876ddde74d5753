package beldetia.struc;

/**
 * A bond: a graph edge between two atoms. The flags hold the bond type in the low four bits
 * (TYPE_MASK), the wedge stereo in STEREO1_MASK and the double bond stereo in STEREO2_MASK.
 */
public class MolBond extends CEdge {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 8;
    public static final int COORDINATE = 9;
    public static final int TYPE_MASK = 15;

    public static final int UP = 16;
    public static final int DOWN = 32;
    public static final int WAVY = 48;
    public static final int STEREO1_MASK = 48;
    public static final int CIS = 64;
    public static final int TRANS = 128;
    public static final int CTUNSPEC = 192;
    public static final int STEREO2_MASK = 192;
    public static final int STEREO_MASK = STEREO1_MASK | STEREO2_MASK;

    /** Reacting center bits (above the stereo bits). */
    public static final int REACTING_CENTER_MASK = 0x1f00;

    private int flags;
    private int setSeq;
    private boolean selected;

    /** A single bond. */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * @param flags the bond type (1 single, 2 double, 3 triple, 4 aromatic, ...) with optional
     *              stereo bits
     */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2);
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return (MolAtom) getNode1();
    }

    public MolAtom getAtom2() {
        return (MolAtom) getNode2();
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return (MolAtom) getOtherNode(a);
    }

    /** Swaps the two atoms (reverses a wedge). */
    public void swap() {
        setNodes(node2, node1);
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int t) {
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
        if (parentGraph != null)
            parentGraph.resetCtab();
    }

    /** The bond order: 1, 2 or 3 for those types, 1 for aromatic and the query types. */
    public int getOrder() {
        int t = getType();
        return (t >= SINGLE && t <= TRIPLE) ? t : (t == COORDINATE ? 0 : 1);
    }

    /** Twice the bond order, so that aromatic bonds count 3 (1.5). */
    public int getTwiceOrder() {
        int t = getType();
        if (t >= SINGLE && t <= TRIPLE)
            return 2 * t;
        if (t == AROMATIC)
            return 3;
        if (t == COORDINATE)
            return 0;
        return 2;
    }

    public boolean isCoordinate() {
        return getType() == COORDINATE;
    }

    public boolean isQuery() {
        int t = getType();
        return t >= SINGLE_OR_DOUBLE && t <= ANY;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    public int getStereo1() {
        return flags & STEREO1_MASK;
    }

    public int getStereo2() {
        return flags & STEREO2_MASK;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public double getLength() {
        return getAtom1().getLocation().distance(getAtom2().getLocation());
    }

    /** A copy of this bond between the given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        return (MolBond) cloneEdge(a1, a2);
    }

    public String toString() {
        return getAtom1() + (getType() == DOUBLE ? "=" : getType() == TRIPLE ? "#" : getType() == AROMATIC ? ":" : "-")
            + getAtom2();
    }
}
