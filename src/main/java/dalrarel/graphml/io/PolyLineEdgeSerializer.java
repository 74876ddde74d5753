/*
 * Adds the bend style of polyline edges to the inherited edge serialization. Reading and writing
 * each run the base class step first, then handle a BendStyle child element with a smoothed
 * attribute. An element is matched only when its namespace equals the one resolved from the parse
 * context and its local name is PolyLineEdge.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.graph.view.GraphContext;
import dalrarel.graph.view.PolyLineEdgeRealizer;

public class PolyLineEdgeSerializer extends AbstractEdgeSerializer {
  public String getElementName() {
    return "PolyLineEdge";
  }

  public String getNamespaceUri() {
    return "http://www.yworks.com/xml/graphml";
  }

  public Class getDataType() {
    return PolyLineEdgeRealizer.class;
  }

  public void readElement(GraphContext elementCtx,
                          Node element,
                          ParseContext ctx) {
    // The base step runs first, so the smoothed flag is applied after the common edge data is
    // read.
    super.readElement(elementCtx, element, ctx);
    PolyLineEdgeRealizer pl =
        (PolyLineEdgeRealizer)elementCtx;

    NodeList nl = element.getChildNodes();
    if (nl != null) {
      // Only direct child elements are checked; if several BendStyle elements appear, the last one
      // with a smoothed attribute wins.
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE &&
            "BendStyle".equals(n.getLocalName())) {
          Node sn = n.getAttributes().getNamedItem("smoothed");
          // A missing attribute leaves the current setting as is; any value other than "true", in
          // any case, sets false.
          if (sn != null) {
            pl.setSmoothedBends(Boolean.valueOf(sn.getNodeValue()).
                             booleanValue());
          }
        }
      }
    }
  }

  public boolean matchesElement(Node element,
                                ParseContext ctx) {
    // Expects a namespaced element. getNamespaceURI returns null otherwise, and such an element
    // does not match.
    return element.getNamespaceURI() != null && element.getNamespaceURI().equals(resolveNamespaceUri(ctx)) &&
        getElementName().equals(element.getLocalName());
  }

  /**
   * Writes the BendStyle element with the smoothed flag of the edge.
   */
  public void writeElement(GraphContext elementCtx,
                           DataSink res,
                           DataContext ctx) {
    super.writeElement(elementCtx, res, ctx);

    PolyLineEdgeRealizer pl = (PolyLineEdgeRealizer)elementCtx;
    // Written after the base output, so BendStyle follows the common edge content, matching the
    // order readElement expects.
    res.writeStartElement("BendStyle", "http://www.yworks.com/xml/graphml").
        writeAttribute("smoothed", String.valueOf(pl.isSmoothedBends())).
        writeEndElement();
  }
}
