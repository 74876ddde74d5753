/*
 * Keeps nodes and edges in lists whose positions are their indices. It threads each edge into
 * doubly linked out- and in-chains on its end nodes, and each node keeps the head, tail and degree
 * of its chains. Edges enter and move only through link and unlink, which keep chains and degrees
 * consistent. Iterators walk copies of the lists, and data providers are looked up by key in a
 * hash map.
 */
package dalrarel.graph.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A directed graph with indexed nodes and edges and a registry of keyed data providers.
 */
public class FlowNetwork {
  /**
   * An index is the position in these lists; nothing is ever removed, so indices stay stable.
   */
  private final List nodes = new ArrayList();
  private final List edges = new ArrayList();
  private final Map dataProviders = new HashMap();
  private Object hierarchy;

  public GraphNode addNode() {
    // The index is read before the add, so the first node gets index 0.
    GraphNode n = new GraphNode(this, nodes.size());
    nodes.add(n);
    return n;
  }

  public LayoutEdge createEdge(GraphNode source, GraphNode target) {
    if (source.graph != this || target.graph != this) {
      throw new IllegalArgumentException("both ends must belong to this graph");
    }
    LayoutEdge e = new LayoutEdge(this, edges.size());
    edges.add(e);
    link(e, source, target);
    return e;
  }

  /** Moves the edge to new ends, keeping its index. */
  public void redirect(LayoutEdge e, GraphNode source, GraphNode target) {
    // Unlinking first keeps degrees and chains right, and the edge is then appended at the tail of
    // both new chains, so its place in them may change.
    unlink(e);
    link(e, source, target);
  }

  /**
   * Appends the edge at the tail of the source's out-chain and of the target's in-chain, and
   * raises both degrees.
   */
  private static void link(LayoutEdge e, GraphNode s, GraphNode t) {
    e.source = s;
    e.target = t;
    e.prevOut = s.lastOut;
    e.nextOut = null;
    if (s.lastOut == null) s.firstOut = e; else s.lastOut.nextOut = e;
    s.lastOut = e;
    s.outDegree++;
    e.prevIn = t.lastIn;
    e.nextIn = null;
    if (t.lastIn == null) t.firstIn = e; else t.lastIn.nextIn = e;
    t.lastIn = e;
    t.inDegree++;
  }

  /**
   * Splices the edge out of both chains in constant time; the edge's own links are left stale
   * until the next link overwrites them.
   */
  private static void unlink(LayoutEdge e) {
    GraphNode s = e.source, t = e.target;
    if (e.prevOut == null) s.firstOut = e.nextOut; else e.prevOut.nextOut = e.nextOut;
    if (e.nextOut == null) s.lastOut = e.prevOut; else e.nextOut.prevOut = e.prevOut;
    s.outDegree--;
    if (e.prevIn == null) t.firstIn = e.nextIn; else e.prevIn.nextIn = e.nextIn;
    if (e.nextIn == null) t.lastIn = e.prevIn; else e.nextIn.prevIn = e.prevIn;
    t.inDegree--;
  }

  public int getNodeCount() {
    return nodes.size();
  }

  public int getEdgeCount() {
    return edges.size();
  }

  public GraphNode getNode(int index) {
    return (GraphNode) nodes.get(index);
  }

  public LayoutEdge getEdge(int index) {
    return (LayoutEdge) edges.get(index);
  }

  public Iterator nodeIterator() {
    // Iterates a copy, so adding nodes during the walk does not throw
    // ConcurrentModificationException.
    return new ArrayList(nodes).iterator();
  }

  public Iterator edgeIterator() {
    return new ArrayList(edges).iterator();
  }

  public Iterator nodes() {
    return nodeIterator();
  }

  /** A fresh map holding one value per node. */
  public NodeCostMap createNodeMap() {
    return new NodeCostMap();
  }

  /** A fresh map holding one number per edge. */
  public EdgeCostMap createEdgeMap() {
    return new EdgeCostMap();
  }

  /**
   * Returns null for a key that was never registered.
   */
  public EdgeStyle getDataProvider(Object key) {
    return (EdgeStyle) dataProviders.get(key);
  }

  public void addDataProvider(Object key, EdgeStyle provider) {
    dataProviders.put(key, provider);
  }

  /** The nesting (a FolderHelper) this graph belongs to, or null; it goes with the graph. */
  public Object getHierarchy() {
    return hierarchy;
  }

  public void setHierarchy(Object hierarchy) {
    this.hierarchy = hierarchy;
  }
}
