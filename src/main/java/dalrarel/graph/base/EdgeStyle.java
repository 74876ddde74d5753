package dalrarel.graph.base;

/**
 * Read-only data keyed by a node, an edge or a graph.
 */
public interface EdgeStyle {
  Object get(Object key);

  int getInt(Object key);

  double getDouble(Object key);

  boolean getBool(Object key);
}
