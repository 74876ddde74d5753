package dalrarel.lib.data;

/**
 * A {@link DataAcceptor} that ignores values until a subclass overrides a setter; doubles go to
 * {@link #set} as boxed values.
 */
public class DataAcceptorAdapter implements DataAcceptor {
  public void set(Object key, Object value) {
  }

  public void setDouble(Object key, double value) {
    set(key, Double.valueOf(value));
  }
}
