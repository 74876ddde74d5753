/*
 * Reads and writes an ArcEdge: the base edge content plus an Arc child holding the arc height. The
 * curve kind is arc.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.graph.view.GraphContext;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/** &lt;ArcEdge&gt;: an arc of the height given by &lt;Arc height&gt;. */
class ThirdEdgeElementHandler extends AbstractEdgeSerializer {
  public String getElementName() {
    return "ArcEdge";
  }

  protected byte getCurve() {
    return GraphContext.CURVE_ARC;
  }

  public void readElement(GraphContext r, Node element, ParseContext ctx) {
    super.readElement(r, element, ctx);
    // Every Arc child is applied in document order, so with several Arc elements the last height
    // wins.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && "Arc".equals(n.getLocalName())) {
        // An Arc without height yields an empty string, which parseDouble rejects with
        // NumberFormatException.
        r.setArcHeight(Double.parseDouble(((Element) n).getAttribute("height")));
      }
    }
  }

  public void writeElement(GraphContext r, DataSink res, DataContext info) {
    super.writeElement(r, res, info);
    // The height is always written after the base content, for example 20.0 as height="20.0".
    res.writeStartElement("Arc", NS).writeAttribute("height", String.valueOf(r.getArcHeight())).writeEndElement();
  }
}
