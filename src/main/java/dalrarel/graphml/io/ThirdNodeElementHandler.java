/*
 * Reads and writes a GroupNode, adding a State child whose closed flag tells whether the group box
 * is closed. Other children go to the base node handler.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Element;

import dalrarel.graph.view.NodeRealizer;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/** &lt;GroupNode&gt;: the box of a group or folder, open or closed (&lt;State closed&gt;). */
class ThirdNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "GroupNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_GROUP;
  }

  protected void readChild(NodeRealizer r, Element e, ParseContext ctx) {
    if ("State".equals(e.getLocalName())) {
      // Boolean.valueOf is true only for "true" in any case, so an absent or other value reads as
      // open.
      r.setClosed(Boolean.valueOf(e.getAttribute("closed")).booleanValue());
    } else {
      super.readChild(r, e, ctx);
    }
  }

  public void writeElement(NodeRealizer r, DataSink res, DataContext ctx) {
    super.writeElement(r, res, ctx);
    // The state is always written, so a read after a write restores the flag exactly.
    res.writeStartElement("State", getNamespaceUri()).writeAttribute("closed", String.valueOf(r.isClosed()))
        .writeEndElement();
  }
}
