package dalrarel.lib.data;

import dalrarel.graph.base.EdgeStyle;

/**
 * An {@link EdgeStyle} whose typed getters read the number or boolean that {@link #get} returns.
 */
public class DataProviderAdapter implements EdgeStyle {
  public Object get(Object key) {
    return null;
  }

  public int getInt(Object key) {
    return ((Number) get(key)).intValue();
  }

  public double getDouble(Object key) {
    return ((Number) get(key)).doubleValue();
  }

  public boolean getBool(Object key) {
    return Boolean.TRUE.equals(get(key));
  }
}
