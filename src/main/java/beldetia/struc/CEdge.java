package beldetia.struc;

import java.io.Serializable;

/**
 * An edge of a graph joining two nodes.
 */
public class CEdge implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected CNode node1, node2;
    protected CGraph parentGraph;
    protected int index = -1;

    public CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }

    public CNode getOtherNode(CNode n) {
        return (n == node1) ? node2 : (n == node2) ? node1 : null;
    }

    public CGraph getParent() {
        return parentGraph;
    }

    void setParent(CGraph g) {
        parentGraph = g;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int i) {
        index = i;
    }

    /** Sets the end nodes; the caller relinks the edge. */
    protected void setNodes(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    /** Links this edge into its end nodes. */
    protected void link() {
        if (node1 != null)
            node1.addEdge(this);
        if (node2 != null)
            node2.addEdge(this);
    }

    /** Unlinks this edge from its end nodes. */
    protected void unlink() {
        if (node1 != null)
            node1.removeEdge(this);
        if (node2 != null)
            node2.removeEdge(this);
    }

    /**
     * A copy of this edge between the given nodes, with no parent graph.
     */
    public CEdge cloneEdge(CNode n1, CNode n2) {
        try {
            CEdge e = (CEdge) super.clone();
            e.node1 = n1;
            e.node2 = n2;
            e.parentGraph = null;
            e.index = -1;
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
