package dalrarel.graphml.io;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalrarel.graphml.support.AbstractDataHandler;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.input.ParseException;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.NodeRealizer;

public class NodeRealizerParser extends AbstractDataHandler
{

  /**
   * Registers in the shared registry's primary list only, so the handler is used for parsing but
   * never chosen for output.
   */
  public static void registerRealizerType(NodeElementHandler paramNodeElementHandler)
  {
    RealizerRegistry.getDefault().addToPrimaryRealizers(paramNodeElementHandler);
  }

  /**
   * Accepts a key only when its type attribute equals "nodegraphics". The attribute name is
   * matched case-insensitively, a repeated attribute is decided by the last one, and the int
   * argument is not consulted.
   */
  public boolean acceptKey(NamedNodeMap paramNamedNodeMap, int paramInt)
  {
    String str1 = null;

    for (int j = 0; j < paramNamedNodeMap.getLength(); j++) {
      Node localNode = paramNamedNodeMap.item(j);
      if ("yfiles.type".equals(localNode.getNodeName().toLowerCase())) {
        str1 = localNode.getNodeValue();
      }
    }

    if ((str1 != null) && ("nodegraphics".equals(str1)))
    {
      return true;
    }

    return false;
  }

  protected void parseData(XmlHandler paramXmlHandler, FlowNetwork paramFlowNetwork, Object paramObject, boolean paramBoolean, Node paramNode)
  {
    // When the flag is set, the data element is skipped entirely.
    if (paramBoolean) {
      return;
    }
    if (paramFlowNetwork instanceof GraphReaderContext)
    {
      GraphNode localGraphNode = (GraphNode)paramObject;
      GraphReaderContext localGraphReaderContext = (GraphReaderContext)paramFlowNetwork;
      NodeList localNodeList = paramNode.getChildNodes();
      if (localNodeList != null) {
        // Only element children (node type 1) are tried. The first one that yields a realizer is
        // applied and the rest are ignored.
        for (int j = 0; j < localNodeList.getLength(); j++) {
          Node localNode = localNodeList.item(j);
          if (localNode.getNodeType() == 1) {
            NodeRealizer localNodeRealizer = readRealizer(localNode, paramXmlHandler);
            if ((localNodeRealizer != null) && (localGraphNode != null)) {
              localGraphReaderContext.setRealizer(localGraphNode, localNodeRealizer);
              return;
            }
          }
        }
      }
    }
  }

  public static NodeRealizer readRealizer(Node paramNode, ParseContext paramParseContext)
  {
    NodeElementHandler localNodeElementHandler = null;

    // a registry supplied by the context takes precedence over the shared one
    RealizerRegistry localRealizerRegistry = (RealizerRegistry)paramParseContext.lookup(RealizerRegistry.class);
    if (localRealizerRegistry != null) {
      localNodeElementHandler = localRealizerRegistry.findRealizerForNode(paramNode, paramParseContext);
    }
    if (localNodeElementHandler == null) {
      localNodeElementHandler = RealizerRegistry.getDefault().findRealizerForNode(paramNode, paramParseContext);
    }
    if (localNodeElementHandler == null)
    {
      // expose the unrecognized element to the error handler, then restore the previous one
      Object localObject1 = paramParseContext.lookup(Node.class);
      paramParseContext.setLookup(Node.class, paramNode);
      paramParseContext.getErrorHandler().error("yext.graphml.graph2D.ReadNodeRealizerHandler#parseRealizer", new StringBuffer().append("Cannot recognize NodeRealizer type: ").append(paramNode.getNodeName()).toString(), null, paramParseContext);

      paramParseContext.setLookup(Node.class, localObject1);
      return null;
    }

    try
    {
      NodeRealizer localNodeRealizer = localNodeElementHandler.createElement(paramNode, paramParseContext);
      // Published in the context before readElement, so code running during readElement can look
      // up the realizer being filled.
      paramParseContext.setLookup(NodeRealizer.class, localNodeRealizer);
      localNodeElementHandler.readElement(localNodeRealizer, paramNode, paramParseContext);
      return localNodeRealizer;
    } catch (ParseException localParseException) {
      paramParseContext.getErrorHandler().error("yext.graphml.graph2D.ReadNodeRealizerHandler#parseRealizer", new StringBuffer().append("Error while parsing Realizer: ").append(localNodeElementHandler.getElementName()).toString(), localParseException, paramParseContext);
    }

    // Reached after a reported parse error; callers get null and leave the node's realizer
    // unchanged.
    return null;
  }

  protected void applyDefault(XmlHandler paramXmlHandler, FlowNetwork paramFlowNetwork, Object paramObject)
  {
  }
}
