/*
 * Exposes one FlowNetwork to graph output as a flat source: node and edge iterators and counts
 * come straight from the graph, and edge label and value come from the LayoutEdge itself. No item
 * has children, so child, sub and empty iterators share one stateless empty iterator, the level is
 * 0 and no child provider exists. An edge filter decides acceptance and can be replaced by
 * subclasses.
 */
package dalrarel.data.output;

import java.util.Iterator;

import dalrarel.lib.graphml.core.output.GraphSource;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.lib.data.DataProviderAdapter;

/**
 * Provides the nodes and edges of a graph to the output.
 */
public class GraphDataProvider implements GraphSource {

  /**
   * Graph to be printed
   */
  protected FlowNetwork graph;
  /**
   * Consulted by accepts through getBool; the constructor's default returns true, so every edge is
   * accepted until setFilter replaces it.
   */
  protected EdgeStyle filter;
  protected final static Iterator EMPTY_ITERATOR = new Iterator() {
    public void remove() {
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      return null;
    }
  };
  protected boolean enabled = true;

  public GraphDataProvider(FlowNetwork g) {
    setGraph(g);
    // The anonymous DataProviderAdapter stands in as an EdgeStyle, so the default needs no
    // external map.
    filter = new DataProviderAdapter() {
      public boolean getBool(Object edge) {
        return true;
      }
    };
  }

  private void setGraph(FlowNetwork graph) {
    this.graph = graph;
  }

  protected void setFilter(EdgeStyle filter) {
    this.filter = filter;
  }

  protected void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Object getGraph() {
    return graph;
  }

  public Iterator getNodeIterator() {
    return graph.nodeIterator();
  }

  public Iterator getEdgeIterator() {
    return graph.edgeIterator();
  }

  public int getNodeCount() {
    return graph.getNodeCount();
  }

  public int getEdgeCount() {
    return graph.getEdgeCount();
  }

  /**
   * Any object that is not a LayoutEdge fails here with a ClassCastException; getValue does the
   * same.
   */
  public Object getLabel(Object edge) {
    return ((LayoutEdge)edge).label();
  }

  public Object getValue(Object edge) {
    return ((LayoutEdge)edge).value();
  }

  public Object getDetail(Object edge) {
    return null;
  }

  public Object getExtra(Object edge) {
    return null;
  }

  public boolean accepts(Object edge) {
    return filter.getBool(edge);
  }

  public Iterator getChildIterator(Object item) {
    return EMPTY_ITERATOR;
  }

  public Iterator getEmptyIterator() {
    return EMPTY_ITERATOR;
  }

  public Iterator getSubIterator(Object edge) {
    return EMPTY_ITERATOR;
  }

  public int getLevel() {
    return 0;
  }

  public GraphSource getChildProvider(Object node) {
    return null;
  }
}
