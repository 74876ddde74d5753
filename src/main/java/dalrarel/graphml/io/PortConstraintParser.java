/*
 * Reads port-constraint data for edges. acceptKey claims keys of scope 2 typed "portconstraints".
 * parseData reads each PortConstraint child of the data element. For a source or target endpoint
 * it stores a side/strength constraint and a group id in the graph's data provider registered
 * under the matching DataKeys key. Providers that are missing or not PortStyle are replaced by
 * NullPortStyle. Group ids pass through the shared static name mapper when one is set, and are
 * otherwise stored as interned strings.
 */
package dalrarel.graphml.io;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import dalrarel.graphml.support.AbstractDataHandler;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.PortStyle;
import dalrarel.graph.util.NameMapper;
import dalrarel.graph.util.NullPortStyle;
import dalrarel.graph.layout.DataKeys;
import dalrarel.graph.layout.EdgeLabelInfo;

public class PortConstraintParser extends AbstractDataHandler
{
  /**
   * Shared by every instance; null means group names are stored as interned strings.
   */
  static NameMapper groupNameMapper;

  public static void setGroupNameMapper(NameMapper mapper)
  {
    groupNameMapper = mapper;
  }

  /**
   * The argument is ignored; the shared mapper is returned.
   */
  public static NameMapper getGroupNameMapper(NameMapper mapper) {
    return groupNameMapper;
  }

  public boolean acceptKey(NamedNodeMap keyAttributes, int scope) {
    if (scope != 2) {
      return false;
    }
    Node attribute = keyAttributes.getNamedItem("yfiles.type");
    if (attribute == null) return false;

    return "portconstraints".equals(attribute.getNodeValue());
  }

  String getAttributeValue(Node element, String name) {
    NamedNodeMap attributes = element.getAttributes();
    // Returns null when the node has no attribute map or lacks the attribute, and callers treat
    // that as absent.
    if (attributes == null) return null;

    Node attribute = attributes.getNamedItem(name);
    if (attribute == null) return null;

    return attribute.getNodeValue();
  }

  protected void parseData(XmlHandler ctx, FlowNetwork graph, Object item, boolean isDefault, Node data)
  {
    if (isDefault) return;

    LayoutEdge edge = (LayoutEdge)item;

    // Children are matched by local name, so any namespace prefix on PortConstraint is accepted.
    for (Node child = data.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!"PortConstraint".equals(child.getLocalName()))
      {
        continue;
      }
      String endpoint = getAttributeValue(child, "endpoint");
      // A missing endpoint, or any value other than "source" or "target", leaves the child without
      // effect.
      if ("source".equals(endpoint))
      {
        String side = getAttributeValue(child, "side");
        String strong = getAttributeValue(child, "strong");
        // A constraint is stored if either attribute is present; a missing side yields flag 0 and
        // a missing strong yields a weak constraint.
        if ((side != null) || (strong != null)) {
          resolvePortStyle(graph, DataKeys.SOURCE_PORT_CONSTRAINT_KEY).set(edge, parsePortConstraint(side, strong));
        }

        String group = getAttributeValue(child, "group");
        // Interning makes equal group names the same String instance.
        if (group != null)
          resolvePortStyle(graph, DataKeys.SOURCE_GROUP_KEY).set(edge, groupNameMapper != null ? groupNameMapper.resolve(group, Object.class) : group.intern());
      }
      else if ("target".equals(endpoint))
      {
        String side = getAttributeValue(child, "side");
        String strong = getAttributeValue(child, "strong");
        if ((side != null) || (strong != null)) {
          resolvePortStyle(graph, DataKeys.TARGET_PORT_CONSTRAINT_KEY).set(edge, parsePortConstraint(side, strong));
        }

        String group = getAttributeValue(child, "group");
        if (group != null)
          resolvePortStyle(graph, DataKeys.TARGET_GROUP_KEY).set(edge, groupNameMapper != null ? groupNameMapper.resolve(group, Object.class) : group.intern());
      }
    }
  }

  protected PortStyle resolvePortStyle(FlowNetwork graph, Object key)
  {
    // Falling back to the shared NullPortStyle lets callers call set without a null check.
    EdgeStyle provider = graph.getDataProvider(key);
    if ((provider instanceof PortStyle)) return (PortStyle)provider;

    return NullPortStyle.getInstance();
  }

  // maps the side name to its bit flag; unknown or missing sides give 0
  EdgeLabelInfo parsePortConstraint(String side, String strong) {
    int i = 0;

    if ("north".equals(side))
      i = 1;
    else if ("south".equals(side))
      i = 2;
    else if ("east".equals(side))
      i = 4;
    else if ("west".equals(side)) {
      i = 8;
    }
    // Example: side "east" with strong "true" gives flag 4, strong; side "up" gives flag 0, and
    // only the exact lowercase "true" counts as strong.
    return EdgeLabelInfo.create((byte)i, "true".equals(strong));
  }

  protected void applyDefault(XmlHandler ctx, FlowNetwork graph, Object item)
  {
  }
}
