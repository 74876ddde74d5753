package dalrarel.graphml.io;

import dalrarel.graph.view.GraphContext;

/** &lt;SplineEdge&gt;: an edge drawn as a spline through its points. */
class FifthEdgeElementHandler extends AbstractEdgeSerializer {
  public String getElementName() {
    return "SplineEdge";
  }

  protected byte getCurve() {
    return GraphContext.CURVE_SPLINE;
  }
}
