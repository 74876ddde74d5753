package layout.ports.anneal;

import dalrarel.lib.layout.LayoutGraph;

/**
 * A port orderer run on a layered graph.
 */
public interface AnnealingOptions {
  void initialize(LayoutGraph graph, NodeWrapperList layers, NodePortInfoMap infos, EdgeLabelSink sink);

  void optimize(LayoutGraph graph, NodeWrapperList layers, NodePortInfoMap infos, EdgeLabelSink sink);
}
