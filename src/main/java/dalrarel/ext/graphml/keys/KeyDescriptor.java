package dalrarel.ext.graphml.keys;

import dalrarel.lib.data.DataAcceptor;

/**
 * A key read by its attr.name: the acceptor takes the value for each node (scope 1) or edge
 * (scope 2), as a double (type 4) or as text (type 5).
 */
public class KeyDescriptor {
  private final String name;
  private final DataAcceptor acceptor;
  private final int scope;
  private final int type;

  public KeyDescriptor(String name, DataAcceptor acceptor, int scope, int type) {
    this.name = name;
    this.acceptor = acceptor;
    this.scope = scope;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public int getScope() {
    return scope;
  }

  /** Hands the text of a data element to the acceptor. */
  public void apply(Object item, String text) {
    if (type == 4) {
      acceptor.setDouble(item, Double.parseDouble(text.trim()));
    } else {
      acceptor.set(item, text);
    }
  }
}
