package dalrarel.graph.base;

/**
 * Writable data keyed by a node, an edge or a graph.
 */
public interface PortStyle extends EdgeStyle {
  void set(Object key, Object value);
}
