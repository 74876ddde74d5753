package dalrarel.graph.base;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map holding one value per key; numbers and booleans are read back from the stored
 * object, a missing value reads as 0 or false.
 */
public class DataMap implements PortStyle {
  private final Map values = new HashMap();

  public Object get(Object key) {
    return values.get(key);
  }

  public void set(Object key, Object value) {
    values.put(key, value);
  }

  public int getInt(Object key) {
    Object v = values.get(key);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  public double getDouble(Object key) {
    Object v = values.get(key);
    return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
  }

  public boolean getBool(Object key) {
    return Boolean.TRUE.equals(values.get(key));
  }
}
