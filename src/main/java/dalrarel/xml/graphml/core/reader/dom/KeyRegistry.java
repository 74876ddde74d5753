package dalrarel.xml.graphml.core.reader.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dalrarel.ext.graphml.keys.KeyDescriptor;

/**
 * The keys read by name.
 */
public class KeyRegistry {
  private final List keys = new ArrayList();

  public void addKey(KeyDescriptor key) {
    keys.add(key);
  }

  /** The key with this name for this scope, or null. */
  public KeyDescriptor find(String name, int scope) {
    for (Iterator it = keys.iterator(); it.hasNext();) {
      KeyDescriptor k = (KeyDescriptor) it.next();
      if (k.getName().equals(name) && k.getScope() == scope) {
        return k;
      }
    }
    return null;
  }
}
