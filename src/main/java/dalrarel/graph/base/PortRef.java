/*
 * Keeps objects in insertion order, allows duplicates, and hands out cursors over copies.
 */
package dalrarel.graph.base;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of objects.
 */
public class PortRef {
  private final List items = new ArrayList();

  public void append(Object o) {
    items.add(o);
  }

  public void remove(Object o) {
    // Removes only the first equal occurrence.
    items.remove(o);
  }

  public void clear() {
    items.clear();
  }

  public int size() {
    return items.size();
  }

  public ObjectIterator cursor() {
    // The cursor walks a copy, so later changes to this list do not affect it.
    return new ObjectIterator(new ArrayList(items));
  }
}
