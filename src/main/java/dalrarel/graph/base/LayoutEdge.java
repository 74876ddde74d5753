package dalrarel.graph.base;

/**
 * A directed edge; it sits in the out-chain of its source and the in-chain of its target.
 */
public class LayoutEdge {
  FlowNetwork graph;
  int index;
  GraphNode source, target;
  LayoutEdge prevIn, nextIn, prevOut, nextOut;

  LayoutEdge(FlowNetwork graph, int index) {
    this.graph = graph;
    this.index = index;
  }

  public FlowNetwork getGraph() {
    return graph;
  }

  public int getIndex() {
    return index;
  }

  public GraphNode getSource() {
    return source;
  }

  public GraphNode getTarget() {
    return target;
  }

  public LayoutEdge getNextInEdge() {
    return nextIn;
  }

  public LayoutEdge getNextOutEdge() {
    return nextOut;
  }

  /** The edge's first end (its source), as the output names it. */
  public Object label() {
    return source;
  }

  /** The edge's second end (its target), as the output names it. */
  public Object value() {
    return target;
  }

  public String toString() {
    return "edge " + index + " (" + source.index + "->" + target.index + ")";
  }
}
