package dalrarel.graphml.io;

import dalrarel.graph.view.NodeRealizer;

/** &lt;TextNode&gt;: a label without fill or border. */
class FifthNodeElementHandler extends AbstractNodeSerializer {
  public String getElementName() {
    return "TextNode";
  }

  protected byte getKind() {
    return NodeRealizer.KIND_TEXT;
  }
}
