/*
 * Base for node handlers that map one GraphML element name to one node kind. createElement makes a
 * realizer of that kind, readElement passes each child element to readChild, and writeElement
 * writes fill, border, label and shape. Subclasses supply only the element name and the kind, and
 * can extend readChild.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.graph.view.NodeRealizer;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * Reads and writes the parts all node looks share: &lt;Fill color&gt;, &lt;BorderStyle color&gt;,
 * &lt;NodeLabel&gt; and, for shapes, &lt;Shape type&gt;. A handler stands for one node kind.
 */
public abstract class AbstractNodeSerializer implements NodeElementHandler {
  public String getNamespaceUri() {
    return AbstractEdgeSerializer.NS;
  }

  public String getTypeName() {
    return getElementName();
  }

  public Class getDataType() {
    return NodeRealizer.class;
  }

  /** The node kind of this handler's realizers. */
  protected abstract byte getKind();

  public boolean matchesElement(Node element, ParseContext ctx) {
    // Needs both the namespace and the local name to match, so an element of the same name in
    // another namespace is not claimed.
    return getNamespaceUri().equals(element.getNamespaceURI()) && getElementName().equals(element.getLocalName());
  }

  public boolean supports(NodeRealizer r, DataContext ctx) {
    // Only the kind is compared, so exactly one handler is expected per kind.
    return r.getKind() == getKind();
  }

  public NodeRealizer createElement(Node element, ParseContext ctx) {
    // The kind is set at construction because NodeRealizer has no kind setter.
    return new NodeRealizer(getKind());
  }

  public void readElement(NodeRealizer r, Node element, ParseContext ctx) {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        // Text, comments and other non-element children are skipped.
        readChild(r, (Element) n, ctx);
      }
    }
  }

  /** Reads one child element; subclasses add their own. */
  protected void readChild(NodeRealizer r, Element e, ParseContext ctx) {
    String name = e.getLocalName();
    if ("Fill".equals(name)) {
      // Colours are read by the same rules as edges: an empty or missing attribute keeps the
      // current colour, and "none" clears it.
      r.setFillColor(AbstractEdgeSerializer.parseColor(e.getAttribute("color"), r.getFillColor()));
    } else if ("BorderStyle".equals(name)) {
      r.setLineColor(AbstractEdgeSerializer.parseColor(e.getAttribute("color"), r.getLineColor()));
    } else if ("NodeLabel".equals(name)) {
      r.setLabelText(e.getTextContent());
    } else if ("Shape".equals(name)) {
      String type = e.getAttribute("type");
      // The name is looked up in SHAPE_NAMES and its index becomes the shape code, so "ellipse"
      // gives 2. An unknown name leaves the shape unchanged.
      for (int i = 0; i < NodeRealizer.SHAPE_NAMES.length; i++) {
        if (NodeRealizer.SHAPE_NAMES[i].equals(type)) {
          r.setShape((byte) i);
        }
      }
    }
  }

  public void writeAttributes(NodeRealizer r, DataSink res, DataContext ctx) {
  }

  public void writeElement(NodeRealizer r, DataSink res, DataContext ctx) {
    String ns = getNamespaceUri();
    res.writeStartElement("Fill", ns).writeAttribute("color", AbstractEdgeSerializer.formatColor(r.getFillColor()))
        .writeEndElement();
    res.writeStartElement("BorderStyle", ns)
        .writeAttribute("color", AbstractEdgeSerializer.formatColor(r.getLineColor())).writeEndElement();
    // An empty label is left out; reading it back keeps the realizer's "" default.
    if (r.getLabelText().length() > 0) {
      res.writeStartElement("NodeLabel", ns).writeText(r.getLabelText()).writeEndElement();
    }
    // Only the kinds whose outline follows the shape write a Shape element, since outline ignores
    // the shape for every other kind.
    if (r.getKind() == NodeRealizer.KIND_SHAPE || r.getKind() == NodeRealizer.KIND_GENERIC) {
      res.writeStartElement("Shape", ns).writeAttribute("type", NodeRealizer.SHAPE_NAMES[r.getShape()])
          .writeEndElement();
    }
  }
}
