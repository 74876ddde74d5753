/*
 * Base for edge handlers that map one GraphML element name to one realizer class and one curve
 * kind. On reading, matchesElement selects the handler, createElement builds the realizer through
 * reflection and sets its curve, and readElement copies the line, arrow and label children into
 * it. On writing, supports picks the handler by exact class and curve, and writeElement emits the
 * same three children. parseColor and formatColor are shared with AbstractNodeSerializer.
 */
package dalrarel.graphml.io;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.graph.view.GraphContext;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.input.ParseException;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * Reads and writes the parts all edge looks share: &lt;LineStyle color width&gt;,
 * &lt;Arrows target&gt; and &lt;EdgeLabel&gt;. A handler stands for one realizer class with one
 * curve kind.
 */
public abstract class AbstractEdgeSerializer implements EdgeElementHandler {
  /**
   * This namespace is used for every element these handlers write, and GraphmlReader binds it to
   * the "y" prefix on the root element.
   */
  static final String NS = "http://www.yworks.com/xml/graphml";

  public String getNamespaceUri() {
    return NS;
  }

  public String getTypeName() {
    return getElementName();
  }

  public Class getDataType() {
    return GraphContext.class;
  }

  /** The curve kind of this handler's realizers. */
  protected byte getCurve() {
    // Subclasses override this to claim their curve kind, and supports and createElement both
    // depend on it.
    return GraphContext.CURVE_STRAIGHT;
  }

  protected String resolveNamespaceUri(ParseContext ctx) {
    return getNamespaceUri();
  }

  /**
   * resolveNamespaceUri is a hook that lets a subclass pick the namespace for each parse; by
   * default it is the fixed namespace above.
   */
  public boolean matchesElement(Node element, ParseContext ctx) {
    return resolveNamespaceUri(ctx).equals(element.getNamespaceURI())
        && getElementName().equals(element.getLocalName());
  }

  public boolean supports(GraphContext r, DataContext info) {
    // The class must match exactly, so a realizer subclass is not claimed by a handler whose data
    // type is the superclass. The curve must match too, which keeps apart handlers that share a
    // class.
    return r.getClass() == getDataType() && r.getCurve() == getCurve();
  }

  public GraphContext createElement(Node element, ParseContext ctx) throws ParseException {
    try {
      // Needs a public or accessible no-argument constructor. Any reflection failure becomes a
      // ParseException that names the class.
      GraphContext r = (GraphContext) getDataType().getDeclaredConstructor().newInstance();
      r.setCurve(getCurve());
      return r;
    } catch (ReflectiveOperationException e) {
      throw new ParseException("can't create " + getDataType().getName(), e);
    }
  }

  public void readElement(GraphContext r, Node element, ParseContext ctx) {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element e = (Element) n;
      String name = e.getLocalName();
      if ("LineStyle".equals(name)) {
        // A missing color attribute reads as "" and keeps the current colour, while "none" clears
        // it.
        r.setLineColor(parseColor(e.getAttribute("color"), r.getLineColor()));
        if (e.hasAttribute("width")) {
          // The width is changed only when the attribute is present. Text that is not a float
          // throws NumberFormatException.
          r.setLineWidth(Float.parseFloat(e.getAttribute("width")));
        }
      } else if ("Arrows".equals(name)) {
        // Any target value other than "none", including a missing attribute, turns the arrow on,
        // and writeElement writes "standard" or "none".
        r.setTargetArrow(!"none".equals(e.getAttribute("target")));
      } else if ("EdgeLabel".equals(name)) {
        r.setLabelText(e.getTextContent());
      }
    }
  }

  public void writeAttributes(GraphContext r, DataSink res, DataContext info) {
  }

  public void writeElement(GraphContext r, DataSink res, DataContext info) {
    // LineStyle and Arrows are always written, and the label only when it is non-empty, so
    // readElement finds the same children it reads.
    res.writeStartElement("LineStyle", NS).writeAttribute("color", formatColor(r.getLineColor()))
        .writeAttribute("width", String.valueOf(r.getLineWidth())).writeEndElement();
    res.writeStartElement("Arrows", NS).writeAttribute("target", r.hasTargetArrow() ? "standard" : "none")
        .writeEndElement();
    if (r.getLabelText().length() > 0) {
      res.writeStartElement("EdgeLabel", NS).writeText(r.getLabelText()).writeEndElement();
    }
  }

  /** "#rrggbb" or "none" (null); an empty text keeps the given colour. */
  static Color parseColor(String s, Color keep) {
    // Color.decode accepts forms such as "#FFCC00" and throws NumberFormatException on text it
    // can't parse.
    if (s == null || s.length() == 0) {
      return keep;
    }
    return "none".equals(s) ? null : Color.decode(s);
  }

  static String formatColor(Color c) {
    // Only the low 24 bits are kept, so alpha is dropped: Color(255, 204, 0) becomes "#FFCC00" and
    // null becomes "none", which parseColor reads back as null.
    return c == null ? "none" : String.format("#%06X", c.getRGB() & 0xffffff);
  }
}
