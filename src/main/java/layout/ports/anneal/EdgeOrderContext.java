package layout.ports.anneal;

import java.util.Comparator;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeCursor;
import dalrarel.lib.layout.LayoutGraph;

/**
 * Ranks the edges at a node by the place of their far end: its layer and its position in the
 * layer.
 */
class EdgeOrderContext {
  private final int[] layerOf;
  private final int[] positionOf;

  private EdgeOrderContext(int[] layerOf, int[] positionOf) {
    this.layerOf = layerOf;
    this.positionOf = positionOf;
  }

  /**
   * Fills nodeLayer and nodePosition (indexed by node) from the layers; the edge arrays and the
   * two bytes are scratch space and direction flags the ranking does not need.
   */
  static EdgeOrderContext create(LayoutGraph graph, NodeWrapperList layers, NodePortInfoMap infos, int[] nodeLayer, int[] nodePosition, byte[] edgeSides, int[] edgeOrder, byte[] edgeTypes, int[] edgeGroups, byte down, byte up) {
    for (int l = 0; l < layers.size(); l++) {
      int pos = 0;
      for (NodeCursor nc = layers.get(l).getNodes().getNodeCursor(); nc != null; nc = nc.next()) {
        GraphNode n = (GraphNode) nc.current();
        nodeLayer[n.getIndex()] = l;
        nodePosition[n.getIndex()] = pos++;
      }
    }
    return new EdgeOrderContext(nodeLayer, nodePosition);
  }

  /** left: rank out-edges by their targets; otherwise rank in-edges by their sources. */
  Comparator getComparator(final boolean left) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        GraphNode a = left ? ((LayoutEdge) o1).getTarget() : ((LayoutEdge) o1).getSource();
        GraphNode b = left ? ((LayoutEdge) o2).getTarget() : ((LayoutEdge) o2).getSource();
        int c = layerOf[a.getIndex()] - layerOf[b.getIndex()];
        return c != 0 ? c : positionOf[a.getIndex()] - positionOf[b.getIndex()];
      }
    };
  }
}
