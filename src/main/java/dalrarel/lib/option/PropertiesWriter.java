/*
 * Puts each key and value into the given Properties, a later write replacing an earlier value.
 */
package dalrarel.lib.option;

import java.util.Properties;

/**
 * Writes option values into properties.
 */
public class PropertiesWriter {
  private final Properties properties;

  public PropertiesWriter(Properties properties) {
    this.properties = properties;
  }

  public void write(String key, String value) {
    properties.setProperty(key, value);
  }
}
