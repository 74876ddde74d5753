package dalrarel.graphml.support;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import dalrarel.graph.base.FlowNetwork;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;

/**
 * Reads the data of the keys it accepts. The scope is 1 for node keys, 2 for edge keys, 3 for
 * graph keys and 0 for keys of all items.
 */
public abstract class AbstractDataHandler {
  public abstract boolean acceptKey(NamedNodeMap keyAttributes, int scope);

  /** Reads one data element (isDefault: the key's default element) for the item. */
  protected abstract void parseData(XmlHandler ctx, FlowNetwork graph, Object item, boolean isDefault, Node data);

  /** Called for an item that has no data for the key. */
  protected abstract void applyDefault(XmlHandler ctx, FlowNetwork graph, Object item);

  /** Entry for the reader. */
  public void handleData(XmlHandler ctx, FlowNetwork graph, Object item, Node data) {
    parseData(ctx, graph, item, false, data);
  }

  public void handleDefault(XmlHandler ctx, FlowNetwork graph, Object item) {
    applyDefault(ctx, graph, item);
  }
}
