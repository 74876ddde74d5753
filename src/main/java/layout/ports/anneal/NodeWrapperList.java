package layout.ports.anneal;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.NodeWrapper;

/**
 * The layers of a layered graph, top to bottom; each layer lists its nodes left to right.
 */
public class NodeWrapperList {
  private final List layers = new ArrayList();

  public void add(NodeWrapper nodes) {
    layers.add(new Layer(nodes));
  }

  public int size() {
    return layers.size();
  }

  public Layer get(int i) {
    return (Layer) layers.get(i);
  }

  /** One layer. */
  public static class Layer {
    private final NodeWrapper nodes;

    Layer(NodeWrapper nodes) {
      this.nodes = nodes;
    }

    public NodeWrapper getNodes() {
      return nodes;
    }
  }
}
