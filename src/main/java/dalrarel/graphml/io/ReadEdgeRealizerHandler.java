/*
 * Reads edge graphics from GraphML data. A key is accepted when its yfiles.type attribute is
 * edgegraphics, and each element child of matching data is passed to parseRealizer. parseRealizer
 * picks an EdgeElementHandler from the context's RealizerRegistry, or from the default registry if
 * the context has none for that element. The handler creates the realizer, the realizer is
 * attached to the edge, and the handler then fills it in. Unknown types and parse failures are
 * reported to the context's error handler and return null.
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
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.view.GraphContext;
import dalrarel.graph.view.GraphReaderContext;

public class ReadEdgeRealizerHandler extends AbstractDataHandler {
   /**
    * Adds the handler to the default registry that parseRealizer falls back on.
    */
   public static void register(EdgeElementHandler factory) {
      RealizerRegistry.getDefault().addToPrimaryLayouts(factory);
   }

   /**
    * Accepts keys whose <code>yfiles.type</code> attribute is <code>edgegraphics</code>.
    */
   public boolean acceptKey(NamedNodeMap attributes, int type) {
      String yfilesType = null;

      for (int i = 0; i < attributes.getLength(); ++i) {
         Node node = attributes.item(i);

         // Attribute names match ignoring case, but the value must be exactly edgegraphics. If
         // several names match, the last one wins.
         if ("yfiles.type".equals(node.getNodeName().toLowerCase())) {
            yfilesType = node.getNodeValue();
         }
      }

      if (yfilesType != null && "edgegraphics".equals(yfilesType)) {
         return true;
      }

      return false;
   }

   protected void applyDefault(XmlHandler producingHandler, FlowNetwork influencedNetwork, Object nodeOrEdge) {
   }

   protected void parseData(XmlHandler producingHandler, FlowNetwork influencedNetwork, Object nodeOrEdge, boolean isDefinitionNode, Node data) {
      // Definition data is skipped, so only per-edge data is read.
      if (isDefinitionNode) {
         return;
      }

      if (influencedNetwork instanceof GraphReaderContext) {
         NodeList children = data.getChildNodes();
         LayoutEdge edge = (LayoutEdge) nodeOrEdge;
         GraphReaderContext graphRC = (GraphReaderContext) influencedNetwork;

         if (children != null) {
            for (int i = 0; i < children.getLength(); ++i) {
               Node next = children.item(i);

               // Whitespace text and comments are skipped, and each element child is parsed in
               // document order.
               if (next.getNodeType() == Node.ELEMENT_NODE) {
                  parseRealizer(graphRC, edge, next, producingHandler);
               }
            }
         }
      }
   }

   public static GraphContext parseRealizer(GraphReaderContext graphRC, LayoutEdge edge, Node node, ParseContext ctx) {
      RealizerRegistry factory = null;
      EdgeElementHandler layoutFactory = null;

      factory = (RealizerRegistry) ctx.lookup(RealizerRegistry.class);
      if (factory != null) {
         layoutFactory = factory.findLayoutForNode(node, ctx);
      }

      if (layoutFactory == null) {
         layoutFactory = RealizerRegistry.getDefault().findLayoutForNode(node, ctx);
      }
      // The unrecognized element is in the Node lookup only while the error is reported, so the
      // caller's lookup is left unchanged.
      if (layoutFactory == null) {
         Object rn = ctx.lookup(Node.class); // remember the node currently stored in the context
         ctx.setLookup(Node.class, node);

         ctx.getErrorHandler().error("yext.graphml.graph2D.ReadEdgeRealizerHandler#parseRealizer", "Cannot recognize EdgeRealizer type: " + node.getNodeName(), null, ctx);

         ctx.setLookup(Node.class, rn); // restore the previously stored node
         return null;
      }

      try {
         // create a new realizer
         GraphContext returnValue = layoutFactory.createElement(node, ctx);

         // The new realizer stays in the GraphContext lookup after this method returns.
         ctx.setLookup(GraphContext.class, returnValue);

         // assign it to the edge
         graphRC.setRealizer(edge, returnValue);

         // parse realizer
         layoutFactory.readElement(returnValue, node, ctx);

         return returnValue;
      } catch (ParseException ex) {
         ctx.getErrorHandler().error("yext.graphml.graph2D.ReadEdgeRealizerHandler#parseRealizer",
             "Error while parsing Realizer: " + layoutFactory.getElementName(), ex, ctx);
      }

      return null;
   }
}
