package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * A graph of nodes and edges. A graph that is a real node parent owns the nodes and edges it
 * adds: it sets their parent and index and links each edge into its end nodes. Other graphs (for
 * example selections) hold references only.
 * <p>
 * The node and edge methods are the primary forms; the atom and bond forms of the subclasses
 * delegate to them.
 */
public abstract class CGraph implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** The graph that contains this one (e.g. the reaction of a component), or null. */
    protected CGraph parentGraph;
    /** The outermost graph this one belongs to (itself for a top-level graph). */
    protected CGraph superGraph;
    /** Change counter: raised on every structural change. */
    protected long grinvCC = 0;

    private ArrayList nodes;
    private ArrayList edges;
    private DPoint3 location;

    private transient int[][] ctab;
    private transient int[][] btab;
    private transient int[] grinv;
    private transient long tabCC = -1;

    protected CGraph(CGraph parent, int nodeCap, int edgeCap) {
        parentGraph = parent;
        superGraph = (parent != null && parent.superGraph != null) ? parent.superGraph : this;
        nodes = new ArrayList(Math.max(nodeCap, 4));
        edges = new ArrayList(Math.max(edgeCap, 4));
    }

    public CGraph getParent() {
        return parentGraph;
    }

    public CGraph getSuperGraph() {
        return superGraph;
    }

    public long getGrinvCC() {
        return grinvCC;
    }

    /**
     * Marks the graph as changed: drops the cached tables and raises the change counter of this
     * graph and of the graphs containing it.
     */
    public void resetCtab() {
        ctab = null;
        btab = null;
        grinv = null;
        for (CGraph g = this; g != null; g = (g.parentGraph == g) ? null : g.parentGraph)
            g.grinvCC++;
    }

    // ---------------------------------------------------------------- nodes

    public int getNodeCount() {
        return nodes.size();
    }

    public CNode getNode(int i) {
        return (CNode) nodes.get(i);
    }

    public Vector getNodeVector() {
        return new Vector(nodes);
    }

    public void setNode(int i, CNode n) {
        CNode old = (CNode) nodes.set(i, n);
        if (isRealNodeParent()) {
            if (old != null && old.parentGraph == this)
                old.parentGraph = null;
            n.parentGraph = this;
            n.index = i;
        }
        resetCtab();
    }

    public void add(CNode n) {
        if (contains(n))
            return;
        nodes.add(n);
        if (isRealNodeParent()) {
            n.parentGraph = this;
            n.index = nodes.size() - 1;
        }
        resetCtab();
    }

    public boolean contains(CNode n) {
        return indexOf(n) >= 0;
    }

    public int indexOf(CNode n) {
        if (n == null)
            return -1;
        int i = n.index;
        if (n.parentGraph == this && i >= 0 && i < nodes.size() && nodes.get(i) == n)
            return i;
        for (i = nodes.size() - 1; i >= 0; i--)
            if (nodes.get(i) == n)
                return i;
        return -1;
    }

    public void removeNode(CNode n) {
        removeNode(n, 0);
    }

    /**
     * Removes the node and the edges of this graph that join it.
     * @param type removal options (used by subclasses)
     */
    public void removeNode(CNode n, int type) {
        int idx = indexOf(n);
        if (idx < 0)
            return;
        for (int i = n.getEdgeCount() - 1; i >= 0; i--) {
            CEdge e = n.getEdge(i);
            if (contains(e))
                removeEdge(e, type);
        }
        nodes.remove(idx);
        if (n.parentGraph == this) {
            n.parentGraph = null;
            n.index = -1;
        }
        reindexNodes(idx);
        resetCtab();
    }

    public void removeNode(int i) {
        removeNode(i, 0);
    }

    public void removeNode(int i, int type) {
        removeNode(getNode(i), type);
    }

    private void reindexNodes(int from) {
        for (int i = from; i < nodes.size(); i++) {
            CNode n = (CNode) nodes.get(i);
            if (n.parentGraph == this)
                n.index = i;
        }
    }

    /**
     * Merges node b into node a: the edges of b are moved to a (an edge between a and b, or one
     * that would double an edge of a, is dropped) and b is removed.
     */
    public void mergeNodes(CNode a, CNode b) {
        if (a == b)
            return;
        for (int i = b.getEdgeCount() - 1; i >= 0; i--) {
            CEdge e = b.getEdge(i);
            if (!contains(e))
                continue;
            CNode other = e.getOtherNode(b);
            if (other == a || a.getEdgeTo(other) != null) {
                removeEdge(e, 0);
            } else {
                e.unlink();
                if (e.node1 == b)
                    e.node1 = a;
                else
                    e.node2 = a;
                e.link();
            }
        }
        removeNode(b);
        resetCtab();
    }

    // ---------------------------------------------------------------- edges

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return (CEdge) edges.get(i);
    }

    public Vector getEdgeVector() {
        return new Vector(edges);
    }

    public void setEdge(int i, CEdge e) {
        CEdge old = (CEdge) edges.set(i, e);
        if (isRealNodeParent()) {
            if (old != null && old.parentGraph == this) {
                old.unlink();
                old.parentGraph = null;
            }
            e.parentGraph = this;
            e.index = i;
            e.link();
        }
        resetCtab();
    }

    public void add(CEdge e) {
        if (contains(e))
            return;
        edges.add(e);
        if (isRealNodeParent()) {
            e.setParent(this);
            e.setIndex(edges.size() - 1);
            e.link();
        }
        resetCtab();
    }

    public boolean contains(CEdge e) {
        return indexOf(e) >= 0;
    }

    public int indexOf(CEdge e) {
        if (e == null)
            return -1;
        int i = e.index;
        if (e.parentGraph == this && i >= 0 && i < edges.size() && edges.get(i) == e)
            return i;
        for (i = edges.size() - 1; i >= 0; i--)
            if (edges.get(i) == e)
                return i;
        return -1;
    }

    /** Whether every node and edge of g is in this graph. */
    public boolean contains(CGraph g) {
        for (int i = g.getNodeCount() - 1; i >= 0; i--)
            if (!contains(g.getNode(i)))
                return false;
        for (int i = g.getEdgeCount() - 1; i >= 0; i--)
            if (!contains(g.getEdge(i)))
                return false;
        return true;
    }

    public void removeEdge(CEdge e) {
        removeEdge(e, 0);
    }

    public void removeEdge(int i) {
        removeEdge(i, 0);
    }

    /**
     * Removes the edge. An edge owned by this graph is also unlinked from its nodes.
     */
    protected void removeEdge(CEdge e, int type) {
        int idx = indexOf(e);
        if (idx < 0)
            return;
        edges.remove(idx);
        if (e.parentGraph == this) {
            e.unlink();
            e.parentGraph = null;
            e.index = -1;
        }
        reindexEdges(idx);
        resetCtab();
    }

    protected void removeEdge(int i, int type) {
        removeEdge(getEdge(i), type);
    }

    private void reindexEdges(int from) {
        for (int i = from; i < edges.size(); i++) {
            CEdge e = (CEdge) edges.get(i);
            if (e.parentGraph == this)
                e.index = i;
        }
    }

    public void removeAllEdges() {
        for (int i = edges.size() - 1; i >= 0; i--) {
            CEdge e = (CEdge) edges.get(i);
            if (e.parentGraph == this) {
                e.unlink();
                e.parentGraph = null;
                e.index = -1;
            }
        }
        edges.clear();
        resetCtab();
    }

    public void removeAll() {
        removeAllEdges();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            CNode n = (CNode) nodes.get(i);
            if (n.parentGraph == this) {
                n.parentGraph = null;
                n.index = -1;
            }
        }
        nodes.clear();
        resetCtab();
    }

    public void replaceEdge(CEdge e, CEdge nwe) {
        int idx = indexOf(e);
        if (idx >= 0)
            setEdge(idx, nwe);
    }

    /**
     * Rebuilds the node-edge links: every node owned by this graph is linked to exactly the
     * owned edges that join it, and the indices are renumbered.
     */
    public void regenEdges() {
        for (int i = 0; i < nodes.size(); i++) {
            CNode n = (CNode) nodes.get(i);
            if (n.parentGraph == this) {
                n.index = i;
                n.edges = null;
            }
        }
        for (int i = 0; i < edges.size(); i++) {
            CEdge e = (CEdge) edges.get(i);
            if (e.parentGraph == this) {
                e.index = i;
                e.link();
            }
        }
        resetCtab();
    }

    /**
     * Reorders the edges: those in na first, in its order, then the others in their old order.
     */
    public void sortEdgesAccordingTo(CEdge[] na) {
        ArrayList sorted = new ArrayList(edges.size());
        for (int i = 0; i < na.length; i++)
            if (na[i] != null && edges.contains(na[i]) && !sorted.contains(na[i]))
                sorted.add(na[i]);
        for (int i = 0; i < edges.size(); i++)
            if (!sorted.contains(edges.get(i)))
                sorted.add(edges.get(i));
        edges = sorted;
        reindexEdges(0);
        resetCtab();
    }

    public boolean isEmpty() {
        return getNodeCount() == 0 && getEdgeCount() == 0;
    }

    protected boolean isRealNodeParent() {
        return true;
    }

    public DPoint3 getLocation() {
        return location;
    }

    public void setLocation(DPoint3 p) {
        location = p;
    }

    final void setLocation0(DPoint3 p) {
        location = p;
    }

    // ---------------------------------------------------------------- fusion

    public void fuse(CGraph g) {
        fuse(g, false);
    }

    /**
     * Adds the nodes and edges of g to this graph (a node or edge already here is skipped).
     * @param union unused by the plain graph
     */
    public void fuse(CGraph g, boolean union) {
        fuse0(g, union);
    }

    protected void fuse0(CGraph g) {
        fuse0(g, false);
    }

    protected void fuse0(CGraph g, boolean union) {
        int nn = g.getNodeCount(), ne = g.getEdgeCount();
        CNode[] na = new CNode[nn];
        CEdge[] ea = new CEdge[ne];
        for (int i = 0; i < nn; i++)
            na[i] = g.getNode(i);
        for (int i = 0; i < ne; i++)
            ea[i] = g.getEdge(i);
        for (int i = 0; i < nn; i++)
            add(na[i]);
        for (int i = 0; i < ne; i++)
            add(ea[i]);
    }

    // ---------------------------------------------------------------- fragments

    /**
     * Fills frag with the connected fragment containing node i: the nodes and edges themselves
     * are added, not copies.
     */
    public void findFrag(int i, CGraph frag) {
        int n = getNodeCount();
        boolean[] seen = new boolean[n];
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = i;
        seen[i] = true;
        ArrayList fedges = new ArrayList();
        while (head < tail) {
            CNode nd = getNode(queue[head++]);
            frag.add(nd);
            for (int k = 0; k < nd.getEdgeCount(); k++) {
                CEdge e = nd.getEdge(k);
                if (!contains(e))
                    continue;
                int j = indexOf(e.getOtherNode(nd));
                if (j < 0)
                    continue;
                if (!fedges.contains(e))
                    fedges.add(e);
                if (!seen[j]) {
                    seen[j] = true;
                    queue[tail++] = j;
                }
            }
        }
        // edges in the order of this graph
        for (int k = 0; k < getEdgeCount(); k++) {
            CEdge e = getEdge(k);
            if (fedges.contains(e))
                frag.add(e);
        }
    }

    /**
     * Fragment id of each node; ids are numbered from 0 in the order of the first node of each
     * fragment.
     */
    public int[] getFragIds() {
        int n = getNodeCount();
        int[] ids = new int[n];
        Arrays.fill(ids, -1);
        int[][] ct = getCtab();
        int[] stack = new int[n];
        int id = 0;
        for (int s = 0; s < n; s++) {
            if (ids[s] >= 0)
                continue;
            int sp = 0;
            stack[sp++] = s;
            ids[s] = id;
            while (sp > 0) {
                int a = stack[--sp];
                for (int k = 0; k < ct[a].length; k++) {
                    int b = ct[a][k];
                    if (ids[b] < 0) {
                        ids[b] = id;
                        stack[sp++] = b;
                    }
                }
            }
            id++;
        }
        return ids;
    }

    public int getFragCount() {
        int[] ids = getFragIds();
        int max = -1;
        for (int i = 0; i < ids.length; i++)
            max = Math.max(max, ids[i]);
        return max + 1;
    }

    /** Fills frag with the fragment of the given id (see getFragIds). */
    public void findFragById(int id, CGraph frag) {
        int[] ids = getFragIds();
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id) {
                findFrag(i, frag);
                return;
            }
    }

    /**
     * The connected fragments, each a new graph of the given class that holds the nodes and
     * edges of this graph.
     */
    public CGraph[] findFrags(Class cls) {
        int[] ids = getFragIds();
        int nf = 0;
        for (int i = 0; i < ids.length; i++)
            nf = Math.max(nf, ids[i] + 1);
        CGraph[] frags = new CGraph[nf];
        for (int f = 0; f < nf; f++) {
            CGraph g;
            try {
                g = (CGraph) cls.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                g = newInstance();
            }
            makeItSimilar(g);
            frags[f] = g;
        }
        CNode[] na = new CNode[ids.length];
        for (int i = 0; i < na.length; i++)
            na[i] = getNode(i);
        CEdge[] ea = new CEdge[getEdgeCount()];
        for (int i = 0; i < ea.length; i++)
            ea[i] = getEdge(i);
        for (int i = 0; i < na.length; i++)
            frags[ids[i]].add(na[i]);
        for (int i = 0; i < ea.length; i++) {
            int a = indexOfIn(na, ea[i].getNode1());
            if (a >= 0)
                frags[ids[a]].add(ea[i]);
        }
        return frags;
    }

    private static int indexOfIn(CNode[] na, CNode n) {
        for (int i = 0; i < na.length; i++)
            if (na[i] == n)
                return i;
        return -1;
    }

    // ---------------------------------------------------------------- tables

    private void checkTables() {
        if (ctab != null && tabCC == grinvCC)
            return;
        int n = getNodeCount();
        int[] deg = new int[n];
        int ne = getEdgeCount();
        int[] e1 = new int[ne], e2 = new int[ne];
        for (int k = 0; k < ne; k++) {
            CEdge e = getEdge(k);
            e1[k] = indexOf(e.getNode1());
            e2[k] = indexOf(e.getNode2());
            if (e1[k] >= 0 && e2[k] >= 0) {
                deg[e1[k]]++;
                deg[e2[k]]++;
            }
        }
        int[][] ct = new int[n][];
        int[][] bt = new int[n][n];
        for (int i = 0; i < n; i++) {
            ct[i] = new int[deg[i]];
            Arrays.fill(bt[i], -1);
        }
        int[] fill = new int[n];
        for (int k = 0; k < ne; k++) {
            int a = e1[k], b = e2[k];
            if (a < 0 || b < 0)
                continue;
            ct[a][fill[a]++] = b;
            ct[b][fill[b]++] = a;
            bt[a][b] = bt[b][a] = k;
        }
        ctab = ct;
        btab = bt;
        grinv = null;
        tabCC = grinvCC;
    }

    /** Connection table: for each node the indices of its neighbours in this graph. */
    public int[][] getCtab() {
        checkTables();
        return ctab;
    }

    /** Bond table: [i][j] is the index of the edge joining nodes i and j, or -1. */
    public int[][] getBtab() {
        checkTables();
        return btab;
    }

    public int[][] createCHtab() {
        int[][] ct = getCtab();
        int[][] r = new int[ct.length][];
        for (int i = 0; i < ct.length; i++)
            r[i] = ct[i].clone();
        return r;
    }

    public int[][] createBHtab() {
        int[][] bt = getBtab();
        int[][] r = new int[bt.length][];
        for (int i = 0; i < bt.length; i++)
            r[i] = bt[i].clone();
        return r;
    }

    /** Initial invariant of node i for the graph invariants. */
    protected long nodeInvariant(int i) {
        return 0;
    }

    /** Invariant of the edge in the graph invariants. */
    protected int edgeInvariant(CEdge e) {
        return 1;
    }

    /**
     * Graph invariants: equal numbers for nodes that cannot be told apart by iterated
     * neighbourhood refinement, numbered from 1.
     */
    protected int[] getGrinv() {
        checkTables();
        if (grinv != null)
            return grinv;
        int n = getNodeCount();
        int[][] ct = ctab;
        long[] key = new long[n];
        for (int i = 0; i < n; i++)
            key[i] = nodeInvariant(i) * 64 + ct[i].length;
        int[] cls = rank(key);
        int ncls = count(cls);
        for (int iter = 0; iter < n; iter++) {
            String[] sig = new String[n];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[ct[i].length];
                for (int k = 0; k < nb.length; k++) {
                    int j = ct[i][k];
                    nb[k] = (long) cls[j] * 16 + edgeInvariant(getEdge(btab[i][j]));
                }
                Arrays.sort(nb);
                sig[i] = cls[i] + ":" + Arrays.toString(nb);
            }
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++)
                order[i] = Integer.valueOf(i);
            final String[] fsig = sig;
            Arrays.sort(order, (a, b) -> compareSig(fsig[a.intValue()], fsig[b.intValue()]));
            int[] ncls2 = new int[n];
            int r = 0;
            for (int k = 0; k < n; k++) {
                int i = order[k].intValue();
                if (k == 0 || !sig[i].equals(sig[order[k - 1].intValue()]))
                    r++;
                ncls2[i] = r;
            }
            int c2 = count(ncls2);
            cls = ncls2;
            if (c2 == ncls)
                break;
            ncls = c2;
        }
        grinv = cls;
        return grinv;
    }

    private static int compareSig(String a, String b) {
        int ca = Integer.parseInt(a.substring(0, a.indexOf(':')));
        int cb = Integer.parseInt(b.substring(0, b.indexOf(':')));
        return (ca != cb) ? Integer.compare(ca, cb) : a.compareTo(b);
    }

    private static int[] rank(long[] key) {
        long[] s = key.clone();
        Arrays.sort(s);
        int u = 0;
        for (int k = 0; k < s.length; k++)
            if (k == 0 || s[k] != s[k - 1])
                s[u++] = s[k];
        int[] r = new int[key.length];
        for (int i = 0; i < key.length; i++)
            r[i] = Arrays.binarySearch(s, 0, u, key[i]) + 1;
        return r;
    }

    private static int count(int[] cls) {
        int max = 0;
        for (int i = 0; i < cls.length; i++)
            max = Math.max(max, cls[i]);
        return max;
    }

    /**
     * Fills gr with the graph invariants and returns the number of different values.
     */
    public int getGrinv(int[] gr) {
        int[] g = getGrinv();
        System.arraycopy(g, 0, gr, 0, Math.min(g.length, gr.length));
        return count(g);
    }

    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (int i = 0; i < edges.size(); i++) {
            CEdge e = (CEdge) edges.get(i);
            if (e.parentGraph == this)
                e.link();
        }
    }

    // ---------------------------------------------------------------- copies

    /** A new empty graph of the same kind and settings. */
    public abstract CGraph newInstance();

    /** Copies the settings of this graph (not its contents) to the model. */
    protected void makeItSimilar(CGraph model) {
        model.location = (location != null) ? new DPoint3(location) : null;
    }

    /**
     * Deep copy: the graph is emptied and filled with clones of the nodes and edges of this one.
     */
    public void clonecopy(CGraph g) {
        g.removeAll();
        makeItSimilar(g);
        copyContents(g, false);
    }

    /**
     * Adds clones of the nodes and edges of this graph to g. With raw, the own lists of both
     * graphs are used (not the overridable accessors, e.g. a reaction's union of components).
     * Returns the clones of the nodes.
     */
    final CNode[] copyContents(CGraph g, boolean raw) {
        int n = raw ? nodes.size() : getNodeCount();
        CNode[] orig = new CNode[n];
        CNode[] copies = new CNode[n];
        for (int i = 0; i < n; i++) {
            orig[i] = raw ? (CNode) nodes.get(i) : getNode(i);
            copies[i] = (CNode) orig[i].clone();
            if (raw)
                g.addRaw(copies[i]);
            else
                g.add(copies[i]);
        }
        int ne = raw ? edges.size() : getEdgeCount();
        for (int i = 0; i < ne; i++) {
            CEdge e = raw ? (CEdge) edges.get(i) : getEdge(i);
            int a = indexOfIn(orig, e.getNode1()), b = indexOfIn(orig, e.getNode2());
            if (a < 0 || b < 0)
                continue;
            CEdge c = e.cloneEdge(copies[a], copies[b]);
            if (raw)
                g.addRaw(c);
            else
                g.add(c);
        }
        return copies;
    }

    /** The number of nodes in this graph's own list (not a subclass's view of them). */
    final int getOwnNodeCount() {
        return nodes.size();
    }

    final CNode getOwnNode(int i) {
        return (CNode) nodes.get(i);
    }

    /** Adds a node known not to be here yet (no check, no re-parenting). */
    final void addUnchecked(CNode n) {
        nodes.add(n);
        resetCtab();
    }

    /** Adds an edge known not to be here yet (no check, no linking). */
    final void addUnchecked(CEdge e) {
        edges.add(e);
        resetCtab();
    }

    private void addRaw(CNode n) {
        nodes.add(n);
        n.parentGraph = this;
        n.index = nodes.size() - 1;
        resetCtab();
    }

    private void addRaw(CEdge e) {
        edges.add(e);
        e.parentGraph = this;
        e.index = edges.size() - 1;
        e.link();
        resetCtab();
    }

    /**
     * Shallow copy: g gets the same nodes and edges (not re-parented) and the settings of this
     * graph.
     */
    public void clonelesscopy(CGraph g) {
        makeItSimilar(g);
        g.nodes = new ArrayList(nodes);
        g.edges = new ArrayList(edges);
        g.resetCtab();
    }
}
