/*
 * Reads and writes an ImageNode. On top of the base node content it handles an Image child whose
 * href names the icon, as either a URL or a file path.
 */
package dalrarel.graphml.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

import dalrarel.graph.view.NodeRealizer;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/** &lt;ImageNode&gt;: a node drawn as an image, named by &lt;Image href&gt; (URL or file). */
class SecondNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "ImageNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_IMAGE;
  }

  protected void readChild(NodeRealizer r, Element e, ParseContext ctx) {
    if ("Image".equals(e.getLocalName())) {
      String href = e.getAttribute("href");
      try {
        // The href is tried as a URL first. The raw href is kept as the icon's name, so writing
        // the node back emits the same text.
        r.setIcon(new NamedIcon(new URL(href), href));
      } catch (MalformedURLException ex) {
        // Text with no URL scheme, such as icons/a.png, is rejected by the URL constructor and
        // read as a file path instead.
        r.setIcon(new NamedIcon(new File(href).getPath(), href));
      }
    } else {
      super.readChild(r, e, ctx);
    }
  }

  public void writeElement(NodeRealizer r, DataSink res, DataContext ctx) {
    super.writeElement(r, res, ctx);
    // Only NamedIcon icons carry an href, so a node with any other icon gets no Image child.
    if (r.getIcon() instanceof NamedIcon) {
      res.writeStartElement("Image", getNamespaceUri()).writeAttribute("href", ((NamedIcon) r.getIcon()).getName())
          .writeEndElement();
    }
  }
}
