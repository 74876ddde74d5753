package layout.ports.anneal;

import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.layout.EdgeLabelInfo;

/**
 * Receives the side chosen for one end of an edge.
 */
public interface EdgeLabelSink {
  void place(LayoutEdge e, boolean source, EdgeLabelInfo side);
}
