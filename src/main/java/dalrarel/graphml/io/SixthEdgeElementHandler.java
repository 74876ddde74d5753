package dalrarel.graphml.io;

import dalrarel.graph.view.GraphContext;

/** &lt;GenericEdge&gt;: an edge drawn as a straight line through its points. */
class SixthEdgeElementHandler extends AbstractEdgeSerializer {
  public String getElementName() {
    return "GenericEdge";
  }

  protected byte getCurve() {
    return GraphContext.CURVE_STRAIGHT;
  }
}
