/*
 * Stores one object per node.
 */
package dalrarel.graph.base;

/**
 * One value per node.
 */
public class NodeCostMap extends DataMap {
  public void put(GraphNode n, Object value) {
    set(n, value);
  }

  public Object get(GraphNode n) {
    // The cast selects the inherited get(Object); without it this overload would call itself.
    return get((Object) n);
  }
}
