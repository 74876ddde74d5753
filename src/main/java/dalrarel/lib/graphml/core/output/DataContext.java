package dalrarel.lib.graphml.core.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.FlowNetwork;

/**
 * State of a GraphML write: the graph, node or edge being written and the graphs around it.
 */
public class DataContext {
  private final List items = new ArrayList();
  private final Map lookups = new HashMap();

  public void push(Object item) {
    items.add(item);
  }

  public void pop() {
    items.remove(items.size() - 1);
  }

  public Object getCurrentItem() {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  /** The innermost graph being written. */
  public Object getCurrentGraph() {
    for (int i = items.size() - 1; i >= 0; i--) {
      if (items.get(i) instanceof FlowNetwork) {
        return items.get(i);
      }
    }
    return null;
  }

  public Object lookup(Class type) {
    return lookups.get(type);
  }

  public void setLookup(Class type, Object value) {
    lookups.put(type, value);
  }
}
