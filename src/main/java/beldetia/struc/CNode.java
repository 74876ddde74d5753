package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of a graph. The node keeps the edges that join it to other nodes; an edge is linked
 * into its nodes when a graph that owns it (a real node parent) adds it.
 */
public class CNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** The graph that owns this node, or null. */
    protected CGraph parentGraph;
    /** Index of this node in its parent graph. */
    protected int index = -1;
    /**
     * Edges linked to this node. Not serialized: the graph that owns an edge links it again
     * when it is read, which keeps the serialization of large graphs shallow.
     */
    protected transient ArrayList edges = new ArrayList(4);

    public CNode() {
    }

    public CGraph getParent() {
        return parentGraph;
    }

    public int getIndex() {
        return index;
    }

    private ArrayList edges() {
        if (edges == null)
            edges = new ArrayList(4);
        return edges;
    }

    public int getEdgeCount() {
        return edges().size();
    }

    public CEdge getEdge(int i) {
        return (CEdge) edges().get(i);
    }

    /** The node at the other end of the i-th edge. */
    public CNode getLigand(int i) {
        return getEdge(i).getOtherNode(this);
    }

    /** The edge joining this node to n, or null. */
    public CEdge getEdgeTo(CNode n) {
        for (int i = 0; i < getEdgeCount(); i++) {
            CEdge e = getEdge(i);
            if (e.getOtherNode(this) == n)
                return e;
        }
        return null;
    }

    public boolean isLigand(CNode n) {
        return getEdgeTo(n) != null;
    }

    public int indexOf(CEdge e) {
        for (int i = 0; i < getEdgeCount(); i++)
            if (getEdge(i) == e)
                return i;
        return -1;
    }

    /** Links an edge to this node (once). */
    protected void addEdge(CEdge e) {
        if (indexOf(e) < 0)
            edges().add(e);
    }

    /** Unlinks an edge from this node. */
    protected void removeEdge(CEdge e) {
        int i = indexOf(e);
        if (i >= 0)
            edges().remove(i);
    }

    /**
     * A copy without edges and without a parent graph.
     */
    public Object clone() {
        try {
            CNode n = (CNode) super.clone();
            n.edges = new ArrayList(4);
            n.parentGraph = null;
            n.index = -1;
            return n;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
