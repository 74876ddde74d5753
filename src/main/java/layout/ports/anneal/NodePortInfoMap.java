package layout.ports.anneal;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;

/**
 * Port data per node and per edge; an element without an entry gets an empty one.
 */
public class NodePortInfoMap {
  private final Map infos = new HashMap();

  private NodePortInfo info(Object key) {
    NodePortInfo i = (NodePortInfo) infos.get(key);
    if (i == null) {
      i = new NodePortInfo();
      infos.put(key, i);
    }
    return i;
  }

  public NodePortInfo getNodeInfo(GraphNode n) {
    return info(n);
  }

  public NodePortInfo getEdgeInfo(LayoutEdge e) {
    return info(e);
  }
}
