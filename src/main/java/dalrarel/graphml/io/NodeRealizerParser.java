/*
 * Reads node graphics data during GraphML parsing. acceptKey claims keys typed "nodegraphics".
 * parseData walks the data element's child elements, reads each through readRealizer, and stores
 * the first realizer obtained on the node. readRealizer chooses a handler, reports unrecognized
 * elements and parse failures to the context's error handler, and returns null in those cases.
 * Default values are ignored throughout.
 */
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
   * Adds the handler only to the shared registry's primary list, so it is used for reading but not
   * found by the output lookups.
   */
  public static void registerRealizerType(NodeElementHandler handler)
  {
    RealizerRegistry.getDefault().addToPrimaryRealizers(handler);
  }

  public boolean acceptKey(NamedNodeMap keyAttributes, int scope)
  {
    String type = null;

    // Attribute names are compared lower-cased, so any capitalization matches; if several match,
    // the last value wins, and the scope argument plays no part.
    for (int j = 0; j < keyAttributes.getLength(); j++) {
      Node attribute = keyAttributes.item(j);
      if ("yfiles.type".equals(attribute.getNodeName().toLowerCase())) {
        type = attribute.getNodeValue();
      }
    }

    if ((type != null) && ("nodegraphics".equals(type)))
    {
      return true;
    }

    return false;
  }

  protected void parseData(XmlHandler ctx, FlowNetwork graph, Object item, boolean isDefault, Node data)
  {
    // Default data carries no specific node, so nothing is applied.
    if (isDefault) {
      return;
    }
    // Realizers can only be stored when the graph is a GraphReaderContext; for other graphs the
    // data is skipped.
    if (graph instanceof GraphReaderContext)
    {
      GraphNode node = (GraphNode)item;
      GraphReaderContext graphRC = (GraphReaderContext)graph;
      NodeList children = data.getChildNodes();
      if (children != null) {
        for (int j = 0; j < children.getLength(); j++) {
          Node child = children.item(j);
          // Text and comment children are skipped, so whitespace around the graphics element is
          // harmless.
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            NodeRealizer realizer = readRealizer(child, ctx);
            // The first child that yields a realizer wins and ends the scan; a child that fails
            // lets the loop try the next one.
            if ((realizer != null) && (node != null)) {
              graphRC.setRealizer(node, realizer);
              return;
            }
          }
        }
      }
    }
  }

  public static NodeRealizer readRealizer(Node element, ParseContext ctx)
  {
    NodeElementHandler handler = null;

    // a registry supplied by the context takes precedence over the shared one
    RealizerRegistry registry = (RealizerRegistry)ctx.lookup(RealizerRegistry.class);
    if (registry != null) {
      handler = registry.findRealizerForNode(element, ctx);
    }
    if (handler == null) {
      handler = RealizerRegistry.getDefault().findRealizerForNode(element, ctx);
    }
    if (handler == null)
    {
      // expose the unrecognized element to the error handler, then restore the previous one
      Object previous = ctx.lookup(Node.class);
      ctx.setLookup(Node.class, element);
      ctx.getErrorHandler().error("yext.graphml.graph2D.ReadNodeRealizerHandler#parseRealizer", new StringBuffer().append("Cannot recognize NodeRealizer type: ").append(element.getNodeName()).toString(), null, ctx);

      ctx.setLookup(Node.class, previous);
      return null;
    }

    try
    {
      NodeRealizer realizer = handler.createElement(element, ctx);
      // Published in the context before readElement runs, so code reached from that call can look
      // it up; it stays in the lookup afterwards.
      ctx.setLookup(NodeRealizer.class, realizer);
      handler.readElement(realizer, element, ctx);
      return realizer;
    } catch (ParseException ex) {
      ctx.getErrorHandler().error("yext.graphml.graph2D.ReadNodeRealizerHandler#parseRealizer", new StringBuffer().append("Error while parsing Realizer: ").append(handler.getElementName()).toString(), ex, ctx);
    }

    // Reached only after a ParseException has been reported.
    return null;
  }

  protected void applyDefault(XmlHandler ctx, FlowNetwork graph, Object item)
  {
  }
}
