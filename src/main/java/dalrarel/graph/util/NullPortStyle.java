/*
 * A shared, stateless data provider that drops every write and answers every read with null, 0 or
 * false, which are the results DataMap gives for an unset key.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.PortStyle;

/**
 * A writable data provider that keeps nothing.
 */
public final class NullPortStyle implements PortStyle {
  /**
   * A single instance is enough because it has no state.
   */
  private static final NullPortStyle INSTANCE = new NullPortStyle();

  public static PortStyle getInstance() {
    return INSTANCE;
  }

  public void set(Object key, Object value) {
  }

  public Object get(Object key) {
    return null;
  }

  public int getInt(Object key) {
    return 0;
  }

  public double getDouble(Object key) {
    return 0;
  }

  public boolean getBool(Object key) {
    return false;
  }
}
