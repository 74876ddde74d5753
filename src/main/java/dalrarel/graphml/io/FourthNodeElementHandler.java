package dalrarel.graphml.io;

import dalrarel.graph.view.NodeRealizer;

/** &lt;UMLNoteNode&gt;: a note with a folded corner. */
class FourthNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "UMLNoteNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_NOTE;
  }
}
