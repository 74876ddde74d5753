package dalrarel.lib.data;

/**
 * Takes values read for a node or an edge.
 */
public interface DataAcceptor {
  void set(Object key, Object value);

  void setDouble(Object key, double value);
}
