package dalrarel.graphml.io;

import dalrarel.graph.view.GraphContext;

/** &lt;BezierEdge&gt;: an edge drawn as a cubic curve through its points. */
class FourthEdgeElementHandler extends AbstractEdgeSerializer {
  public String getElementName() {
    return "BezierEdge";
  }

  protected byte getCurve() {
    return GraphContext.CURVE_BEZIER;
  }
}
