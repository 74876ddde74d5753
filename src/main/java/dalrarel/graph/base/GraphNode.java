package dalrarel.graph.base;

/**
 * A node of a {@link FlowNetwork}, holding the chains of its incoming and outgoing edges.
 */
public class GraphNode {
  FlowNetwork graph;
  int index;
  LayoutEdge firstIn, lastIn, firstOut, lastOut;
  int inDegree, outDegree;

  GraphNode(FlowNetwork graph, int index) {
    this.graph = graph;
    this.index = index;
  }

  public FlowNetwork getGraph() {
    return graph;
  }

  public int getIndex() {
    return index;
  }

  public int getInDegree() {
    return inDegree;
  }

  public int getOutDegree() {
    return outDegree;
  }

  public LayoutEdge getFirstInEdge() {
    return firstIn;
  }

  public LayoutEdge getFirstOutEdge() {
    return firstOut;
  }

  public String toString() {
    return "node " + index;
  }
}
