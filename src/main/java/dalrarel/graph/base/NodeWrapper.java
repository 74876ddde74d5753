package dalrarel.graph.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of nodes.
 */
public class NodeWrapper {
  private final List nodes = new ArrayList();

  public NodeWrapper() {
  }

  public NodeWrapper(GraphNode n) {
    nodes.add(n);
  }

  public NodeWrapper(Iterator it) {
    while (it.hasNext()) {
      nodes.add(it.next());
    }
  }

  public void add(GraphNode n) {
    nodes.add(n);
  }

  public int size() {
    return nodes.size();
  }

  public GraphNode get(int i) {
    return (GraphNode) nodes.get(i);
  }

  public Iterator iterator() {
    return nodes.iterator();
  }

  /** A cursor on the first node, or null when the list is empty. */
  public NodeCursor getNodeCursor() {
    return nodes.isEmpty() ? null : new NodeCursor(nodes, 0);
  }
}
