package beldetia.struc;

import java.util.ArrayList;

/**
 * An R-group query molecule: a root structure with R-atoms and, for each R-group id, the member
 * molecules that can stand at those atoms. The atoms of the RgMolecule are those of the root.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    private Molecule root;
    /** R-group ids in the order of definition. */
    private ArrayList rgroupIds = new ArrayList();
    /** For each R-group, the list of its member molecules. */
    private ArrayList rgroups = new ArrayList();

    public RgMolecule() {
        root = new Molecule(this, 16, 16);
    }

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m;
        m.parentGraph = this;
        resetCtab();
    }

    public int getRgroupCount() {
        return rgroupIds.size();
    }

    public int getRgroupId(int i) {
        return ((Integer) rgroupIds.get(i)).intValue();
    }

    /** Index of the R-group with the given id, -1 if there is none. */
    public int findRgroupIndex(int id) {
        return rgroupIds.indexOf(Integer.valueOf(id));
    }

    public int getRgroupMemberCount(int i) {
        return ((ArrayList) rgroups.get(i)).size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return (Molecule) ((ArrayList) rgroups.get(i)).get(j);
    }

    /** Adds a member to the R-group with the given id (creating the R-group if needed). */
    public void addRgroup(int id, Molecule m) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            rgroupIds.add(Integer.valueOf(id));
            rgroups.add(new ArrayList());
            i = rgroupIds.size() - 1;
        }
        ((ArrayList) rgroups.get(i)).add(m);
        m.parentGraph = this;
        resetCtab();
    }

    public void removeRgroup(int i) {
        rgroupIds.remove(i);
        rgroups.remove(i);
        resetCtab();
    }

    /**
     * A new R-group molecule with m as root and copies of the R-group definitions of this one.
     * The atoms of m are not changed.
     */
    public Molecule addRgroupsTo(Molecule m) {
        RgMolecule r = new RgMolecule();
        r.root = m;
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                r.addRgroup(getRgroupId(i), getRgroupMember(i, j).cloneMolecule());
        return r;
    }

    /** Without R-group definitions, the root; otherwise this molecule. */
    public Molecule getSimplifiedMolecule() {
        return (getRgroupCount() == 0) ? root.getSimplifiedMolecule() : this;
    }

    // the graph of an R-group molecule is its root

    public int getNodeCount() {
        return root.getNodeCount();
    }

    public CNode getNode(int i) {
        return root.getNode(i);
    }

    public int getEdgeCount() {
        return root.getEdgeCount();
    }

    public CEdge getEdge(int i) {
        return root.getEdge(i);
    }

    public void add(CNode n) {
        root.add(n);
    }

    public void add(CEdge e) {
        root.add(e);
    }

    public boolean contains(CNode n) {
        return root.contains(n);
    }

    public boolean contains(CEdge e) {
        return root.contains(e);
    }

    public int indexOf(CNode n) {
        return root.indexOf(n);
    }

    public int indexOf(CEdge e) {
        return root.indexOf(e);
    }

    public void removeNode(CNode n, int type) {
        root.removeNode(n, type);
    }

    protected void removeEdge(CEdge e, int type) {
        root.removeEdge(e, type);
    }

    public void removeAll() {
        root.removeAll();
        rgroupIds.clear();
        rgroups.clear();
        super.removeAll();
    }

    public boolean isEmpty() {
        return root.isEmpty() && getRgroupCount() == 0;
    }

    protected int getSubGraphCount() {
        int n = root.getSubGraphCount();
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                n += getRgroupMember(i, j).getSubGraphCount();
        return n;
    }

    protected void getSubGraphs(MoleculeGraph[] holder, int strt) {
        root.getSubGraphs(holder, strt);
        strt += root.getSubGraphCount();
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                Molecule m = getRgroupMember(i, j);
                m.getSubGraphs(holder, strt);
                strt += m.getSubGraphCount();
            }
    }

    /** All atoms: those of the root and of the R-group members. */
    public MoleculeGraph getGraphUnion() {
        return (getRgroupCount() == 0) ? root.getGraphUnion() : getGraphUnionAsSelection();
    }

    public void transform(CTransform3D t, boolean both) {
        root.transform(t, both);
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                getRgroupMember(i, j).transform(t, both);
    }

    public CGraph newInstance() {
        RgMolecule m = new RgMolecule();
        makeItSimilar(m);
        return m;
    }

    public void clonecopy(CGraph g) {
        if (!(g instanceof RgMolecule)) {
            root.clonecopy(g);
            return;
        }
        RgMolecule r = (RgMolecule) g;
        r.rgroupIds = new ArrayList();
        r.rgroups = new ArrayList();
        r.setRoot(root.cloneMolecule());
        copySettings0(r);
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                r.addRgroup(getRgroupId(i), getRgroupMember(i, j).cloneMolecule());
    }

    public void clonelesscopy(CGraph g) {
        root.clonelesscopy(g);
    }
}
