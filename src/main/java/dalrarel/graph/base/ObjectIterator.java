package dalrarel.graph.base;

import java.util.List;

/**
 * A cursor over a snapshot of a {@link PortRef}.
 */
public class ObjectIterator {
  private final List items;
  private int index;

  ObjectIterator(List items) {
    this.items = items;
  }

  public boolean ok() {
    return index < items.size();
  }

  public Object current() {
    return items.get(index);
  }

  public void next() {
    index++;
  }
}
