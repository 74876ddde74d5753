package dalrarel.graphml.support;

import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.lib.graphml.core.input.ParseContext;

/**
 * Creates the graphs, nodes and edges read. Without a hierarchy, a nested graph is read into the
 * graph of the node holding it.
 */
public class GraphElementFactory {
  protected final FlowNetwork graph;

  public GraphElementFactory(FlowNetwork graph) {
    this.graph = graph;
  }

  public Object createGraph(ParseContext ctx, String id, int edgeDefault) {
    if (ctx.getObjectStack().size() == 0) {
      return graph;
    }
    return ((GraphNode) ctx.getCurrentObject()).getGraph();
  }

  /** A new node in the graph on top of the stack. */
  public Object createNode(ParseContext ctx, String id) {
    return ((FlowNetwork) ctx.getCurrentObject()).addNode();
  }

  /** A new edge in the graph of its ends, which must be the same graph. */
  public Object createEdge(ParseContext ctx, String id, Object source, Object target, Object sourcePort,
                           Object targetPort, boolean directed) {
    GraphNode s = (GraphNode) source;
    GraphNode t = (GraphNode) target;
    if (s.getGraph() != t.getGraph()) {
      throw new IllegalArgumentException("edge " + id + " joins nodes of different graphs");
    }
    return s.getGraph().createEdge(s, t);
  }
}
