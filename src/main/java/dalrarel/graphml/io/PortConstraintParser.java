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
  static NameMapper groupNameMapper;

  public static void setGroupNameMapper(NameMapper paramNameMapper)
  {
    groupNameMapper = paramNameMapper;
  }

  public static NameMapper getGroupNameMapper(NameMapper paramNameMapper) {
    return groupNameMapper;
  }

  public boolean acceptKey(NamedNodeMap paramNamedNodeMap, int paramInt) {
    // Only scope value 2 is accepted; any other value rejects the key before the type attribute is
    // checked.
    if (paramInt != 2) {
      return false;
    }
    Node localNode = paramNamedNodeMap.getNamedItem("yfiles.type");
    if (localNode == null) return false;

    return "portconstraints".equals(localNode.getNodeValue());
  }

  String getAttributeValue(Node paramNode, String paramString) {
    NamedNodeMap localNamedNodeMap = paramNode.getAttributes();
    if (localNamedNodeMap == null) return null;

    Node localNode = localNamedNodeMap.getNamedItem(paramString);
    if (localNode == null) return null;

    return localNode.getNodeValue();
  }

  protected void parseData(XmlHandler paramXmlHandler, FlowNetwork paramFlowNetwork, Object paramObject, boolean paramBoolean, Node paramNode)
  {
    if (paramBoolean) return;

    LayoutEdge localLayoutEdge = (LayoutEdge)paramObject;

    // Children are matched by local name, so the namespace prefix does not matter. An endpoint
    // that is missing, or is neither "source" nor "target", is ignored.
    for (Node localNode1 = paramNode.getFirstChild(); localNode1 != null; localNode1 = localNode1.getNextSibling()) {
      if (!"PortConstraint".equals(localNode1.getLocalName()))
      {
        continue;
      }
      String str = getAttributeValue(localNode1, "endpoint");
      if ("source".equals(str))
      {
        String str1 = getAttributeValue(localNode1, "side");
        String str2 = getAttributeValue(localNode1, "strong");
        // A constraint is stored when either side or strong is given. With only strong present,
        // the side flag is 0.
        if ((str1 != null) || (str2 != null)) {
          resolvePortStyle(paramFlowNetwork, DataKeys.SOURCE_PORT_CONSTRAINT_KEY).set(localLayoutEdge, parsePortConstraint(str1, str2));
        }

        String str3 = getAttributeValue(localNode1, "group");
        if (str3 != null)
          resolvePortStyle(paramFlowNetwork, DataKeys.SOURCE_GROUP_KEY).set(localLayoutEdge, groupNameMapper != null ? groupNameMapper.resolve(str3, Object.class) : str3.intern());
      }
      else if ("target".equals(str))
      {
        String str4 = getAttributeValue(localNode1, "side");
        String str5 = getAttributeValue(localNode1, "strong");
        if ((str4 != null) || (str5 != null)) {
          resolvePortStyle(paramFlowNetwork, DataKeys.TARGET_PORT_CONSTRAINT_KEY).set(localLayoutEdge, parsePortConstraint(str4, str5));
        }

        String str6 = getAttributeValue(localNode1, "group");
        if (str6 != null)
          resolvePortStyle(paramFlowNetwork, DataKeys.TARGET_GROUP_KEY).set(localLayoutEdge, groupNameMapper != null ? groupNameMapper.resolve(str6, Object.class) : str6.intern());
      }
    }
  }

  /**
   * Falls back to NullPortStyle's shared instance when the graph has no PortStyle provider for the
   * key, so parseData never needs a null check.
   */
  protected PortStyle resolvePortStyle(FlowNetwork paramFlowNetwork, Object paramObject)
  {
    EdgeStyle localEdgeStyle = paramFlowNetwork.getDataProvider(paramObject);
    if ((localEdgeStyle instanceof PortStyle)) return (PortStyle)localEdgeStyle;

    return NullPortStyle.getInstance();
  }

  // maps the side name to its bit flag; unknown or missing sides give 0
  EdgeLabelInfo parsePortConstraint(String paramString1, String paramString2) {
    int i = 0;

    if ("north".equals(paramString1))
      i = 1;
    else if ("south".equals(paramString1))
      i = 2;
    else if ("east".equals(paramString1))
      i = 4;
    else if ("west".equals(paramString1)) {
      i = 8;
    }
    // Example: side "west" with strong "true" gives flag 8 and strong true. Strong "TRUE" gives
    // false, because the comparison is case-sensitive.
    return EdgeLabelInfo.create((byte)i, "true".equals(paramString2));
  }

  protected void applyDefault(XmlHandler paramXmlHandler, FlowNetwork paramFlowNetwork, Object paramObject)
  {
  }
}
