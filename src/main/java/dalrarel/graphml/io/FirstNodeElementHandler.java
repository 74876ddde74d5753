package dalrarel.graphml.io;

import dalrarel.graph.view.NodeRealizer;

/** &lt;ShapeNode&gt;: a node drawn as a filled shape. */
class FirstNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "ShapeNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_SHAPE;
  }
}
