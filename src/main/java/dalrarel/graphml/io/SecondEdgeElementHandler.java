package dalrarel.graphml.io;

import dalrarel.graph.view.GraphContext;

/** &lt;QuadCurveEdge&gt;: an edge drawn as a quadratic curve through its points. */
class SecondEdgeElementHandler extends AbstractEdgeSerializer {
  public String getElementName() {
    return "QuadCurveEdge";
  }

  protected byte getCurve() {
    return GraphContext.CURVE_QUAD;
  }
}
