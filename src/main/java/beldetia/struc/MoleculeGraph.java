package beldetia.struc;

/**
 * A molecule graph: atoms (MolAtom nodes) and bonds (MolBond edges), a dimension (0, 2 or 3),
 * properties and the document it belongs to. The atom and bond methods delegate to the node and
 * edge methods, which subclasses (e.g. reactions) override.
 */
public class MoleculeGraph extends CGraph {
    private static final long serialVersionUID = 1L;

    /** Flag bit of absolute stereo (chiral flag). */
    public static final int ABS_STEREO = 4;
    /** The dimension bits of flags. */
    public static final int DIM_MASK = 3;

    /** The document holding this graph, or null. */
    protected transient MDocument theDocument;
    /** The low two bits are the dimension; ABS_STEREO is the chiral flag. */
    protected int flags;
    private MPropertyContainer props = new MPropertyContainer();

    public MoleculeGraph(CGraph parent, int nodeCap, int edgeCap) {
        super(parent, nodeCap, edgeCap);
    }

    // ---------------------------------------------------------------- atoms and bonds

    public int getAtomCount() {
        return getNodeCount();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) getNode(i);
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    /** The atoms as an array. */
    public MolAtom[] getAtomArray() {
        MolAtom[] a = new MolAtom[getAtomCount()];
        for (int i = 0; i < a.length; i++)
            a[i] = getAtom(i);
        return a;
    }

    public MolBond[] getBondArray() {
        MolBond[] b = new MolBond[getBondCount()];
        for (int i = 0; i < b.length; i++)
            b[i] = getBond(i);
        return b;
    }

    // ---------------------------------------------------------------- graph union

    /** The graph of all atoms and bonds (for a plain graph, the graph itself). */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** A selection holding the atoms and bonds of all subgraphs, not re-parented. */
    public SelectionMolecule getGraphUnionAsSelection() {
        int n = getSubGraphCount();
        MoleculeGraph[] holder = new MoleculeGraph[n];
        getSubGraphs(holder, 0);
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < n; i++)
            holder[i].fillSelectionMolecule(sel);
        return sel;
    }

    protected int getSubGraphCount() {
        return 1;
    }

    protected void getSubGraphs(MoleculeGraph[] holder, int strt) {
        holder[strt] = this;
    }

    /**
     * Adds the atoms and bonds of this graph to the selection; the selection must not hold any
     * of them yet (the subgraphs of a union are disjoint).
     */
    protected void fillSelectionMolecule(SelectionMolecule sel) {
        for (int i = 0; i < getNodeCount(); i++)
            sel.addUnchecked(getNode(i));
        for (int i = 0; i < getEdgeCount(); i++)
            sel.addUnchecked(getEdge(i));
    }

    // ---------------------------------------------------------------- geometry

    public DPoint3 calcCenter() {
        DPoint3 p = new DPoint3();
        calcCenter(p);
        return p;
    }

    /** Sets p to the mean of the atom coordinates (the origin for an empty graph). */
    public void calcCenter(DPoint3 p) {
        MoleculeGraph g = getGraphUnion();
        int n = g.getAtomCount();
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    public void transform(CTransform3D t) {
        transform(t, false);
    }

    /**
     * Transforms the coordinates of the atoms in this graph's own list (subclasses holding
     * their atoms in subgraphs transform those).
     * @param both also transform the coordinate dependent data of subclasses
     */
    public void transform(CTransform3D t, boolean both) {
        for (int i = 0; i < getOwnNodeCount(); i++)
            ((MolAtom) getOwnNode(i)).transform(t);
    }

    /** The atom coordinates. */
    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[getAtomCount()];
        for (int i = 0; i < p.length; i++)
            p[i] = getAtom(i).getLocation();
        return p;
    }

    public void setPoints(DPoint3[] p) {
        for (int i = 0; i < p.length && i < getAtomCount(); i++)
            getAtom(i).setLocation(p[i]);
    }

    /** Recomputes data that depends on the coordinates (nothing is cached here). */
    public void revalidateCoordDependentProps() {
    }

    // ---------------------------------------------------------------- dimension and flags

    public int getDim() {
        return flags & DIM_MASK;
    }

    public void setDim(int dim) {
        flags = flags & ~DIM_MASK | dim & DIM_MASK;
    }

    /** Takes the higher dimension of this graph and g. */
    public void updateDim(MoleculeGraph g) {
        if (g.getDim() > getDim())
            setDim(g.getDim());
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public boolean isAbsStereo() {
        return (flags & ABS_STEREO) != 0;
    }

    public void setAbsStereo(boolean as) {
        flags = as ? flags | ABS_STEREO : flags & ~ABS_STEREO;
    }

    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).getSetSeq() != 0)
                return true;
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++)
            if (getBond(i).getSetSeq() != 0)
                return true;
        return false;
    }

    // ---------------------------------------------------------------- document and properties

    public MDocument getDocument() {
        return theDocument;
    }

    public MPropertyContainer properties() {
        return props;
    }

    /** Empties the graph before an importer reads into it. */
    public void clearForImport(String env) {
        removeAll();
        props.clear();
        flags = 0;
    }

    // ---------------------------------------------------------------- hydrogens

    /**
     * Removes explicit hydrogen atoms, turning them into implicit ones.
     * @param mask 0 removes every removable hydrogen; bits are kept for the callers' options
     * @param aa   only hydrogens bonded to these atoms are removed, or null for all
     */
    public void implicitizeHydrogens(int mask, MolAtom[] aa) {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom h = getAtom(i);
            if (!isRemovableHydrogen(h))
                continue;
            MolAtom heavy = h.getBond(0).getOtherAtom(h);
            if (aa != null && indexIn(aa, heavy) < 0)
                continue;
            boolean fixed = heavy.isImplicitHcountFixed();
            int hc = heavy.getImplicitHcount();
            removeNode(h);
            if (fixed)
                heavy.setImplicitHcount(hc + 1);
        }
    }

    /** A plain hydrogen (no isotope, charge, radical or map) with one single bond. */
    protected boolean isRemovableHydrogen(MolAtom h) {
        if (h.getAtno() != 1 || h.getMassno() != 0 || h.getCharge() != 0
            || h.getRadical() != 0 || h.getAtomMap() != 0 || h.getBondCount() != 1)
            return false;
        MolBond b = h.getBond(0);
        if (b.getType() != MolBond.SINGLE || !contains(b))
            return false;
        return b.getOtherAtom(h).getAtno() != 1;
    }

    private static int indexIn(MolAtom[] aa, MolAtom a) {
        for (int i = 0; i < aa.length; i++)
            if (aa[i] == a)
                return i;
        return -1;
    }

    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean keepOtherGroups) {
    }

    // ---------------------------------------------------------------- conservation

    /**
     * Adds sig times the conserved quantities of the atom to q: q[0] the charge, q[3] the
     * hydrogens (explicit atom or implicit), q[k+2] the atoms of element k &gt; 1. q[1] and q[2]
     * are left unchanged. q must have at least 130 slots.
     */
    public void sumConservedQuantities(MolAtom a, int[] q, int sig) {
        q[0] += sig * a.getCharge();
        int atno = a.getAtno();
        if (atno >= 1 && atno + 2 < q.length)
            q[atno + 2] += sig;
        q[3] += sig * a.getImplicitHcount();
    }

    // ---------------------------------------------------------------- invariants

    protected long nodeInvariant(int i) {
        MolAtom a = (MolAtom) getNode(i);
        return ((a.getAtno() * 64L + (a.getCharge() + 16)) * 512 + a.getMassno()) * 8
            + Math.min(a.getImplicitHcount(), 7);
    }

    protected int edgeInvariant(CEdge e) {
        return ((MolBond) e).getType();
    }

    // ---------------------------------------------------------------- copies

    public CGraph newInstance() {
        MoleculeGraph g = new MoleculeGraph(null, getNodeCount(), getEdgeCount());
        makeItSimilar(g);
        return g;
    }

    protected void makeItSimilar(CGraph model) {
        super.makeItSimilar(model);
        if (model instanceof MoleculeGraph)
            ((MoleculeGraph) model).flags = flags;
    }

    public void clonecopy(CGraph g) {
        super.clonecopy(g);
        if (g instanceof MoleculeGraph)
            ((MoleculeGraph) g).props = props.cloneContainer();
    }

    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof MoleculeGraph)
            ((MoleculeGraph) g).props = props;
    }

    /**
     * Copies the settings (flags, properties, location) to g without calling overridable
     * methods of g.
     */
    final void copySettings0(MoleculeGraph g) {
        g.flags = flags;
        g.props = props.cloneContainer();
        DPoint3 loc = getLocation();
        g.setLocation0((loc != null) ? new DPoint3(loc) : null);
    }

    public Object clone() {
        CGraph g = newInstance();
        clonecopy(g);
        return g;
    }
}
