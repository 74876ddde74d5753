/*
 * Reads and writes a GenericNode, keeping its configuration attribute on the realizer. A missing
 * or empty attribute maps to null, and a null configuration is not written.
 */
package dalrarel.graphml.io;

import dalrarel.graph.view.NodeRealizer;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** &lt;GenericNode configuration=".."&gt;: a shape node carrying the name of its configuration. */
class SixthNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "GenericNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_GENERIC;
  }

  public void readElement(NodeRealizer r, Node element, ParseContext ctx) {
    String c = ((Element) element).getAttribute("configuration");
    // DOM getAttribute returns an empty string for an absent attribute, so both cases become null.
    r.setConfiguration(c.length() > 0 ? c : null);
    super.readElement(r, element, ctx);
  }

  public void writeAttributes(NodeRealizer r, DataSink res, DataContext ctx) {
    // Leaving the attribute out for null makes a round trip read back null again.
    if (r.getConfiguration() != null) {
      res.writeAttribute("configuration", r.getConfiguration());
    }
  }
}
