package dalrarel.graph.util;

/**
 * Turns a name read from a file into the object that stands for it.
 */
public interface NameMapper {
  Object resolve(String name, Class type);
}
