/*
 * Holds a group's attributes by key, with a later set replacing the earlier value, and keeps its
 * items in the order they were added.
 */
package dalrarel.lib.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items shown together, with attributes such as "OptionGroup.title".
 */
public class OptionGroup {
  private final Map attributes = new HashMap();
  private final List items = new ArrayList();

  public void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public void addItem(OptionItem item) {
    items.add(item);
  }
}
