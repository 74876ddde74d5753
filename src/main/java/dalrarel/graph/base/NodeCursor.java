package dalrarel.graph.base;

import java.util.List;

/**
 * A cell of a node list; next gives the following cell or null at the end.
 */
public class NodeCursor {
  private final List list;
  private final int index;

  NodeCursor(List list, int index) {
    this.list = list;
    this.index = index;
  }

  public Object current() {
    return list.get(index);
  }

  public NodeCursor next() {
    return index + 1 < list.size() ? new NodeCursor(list, index + 1) : null;
  }
}
