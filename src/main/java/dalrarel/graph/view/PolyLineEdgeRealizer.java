/*
 * Builds the path for an edge that runs through a list of points. With smoothing off, or with
 * fewer than three points (no bend), it defers to GraphContext.createPath. Otherwise each inner
 * point becomes a rounded corner.
 */
package dalrarel.graph.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge drawn as straight segments through its bends; with smoothed bends each bend is
 * rounded off by a quadratic curve.
 */
public class PolyLineEdgeRealizer extends GraphContext {
  private boolean smoothedBends;

  public boolean isSmoothedBends() {
    return smoothedBends;
  }

  public void setSmoothedBends(boolean smoothed) {
    this.smoothedBends = smoothed;
  }

  protected GeneralPath createPath(Point2D[] p) {
    if (!smoothedBends || p.length < 3) {
      return super.createPath(p);
    }
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0].getX(), (float) p[0].getY());
    for (int i = 1; i < p.length - 1; i++) {
      Point2D a = p[i - 1], b = p[i], c = p[i + 1];
      // Each bend is replaced by a curve that starts 30% of the way back toward the previous point
      // and ends 30% of the way on toward the next, with the bend point as the control point. For
      // example, a=(0,0), b=(10,0), c=(10,10) gives a line to (7,0) and then a curve to (10,3).
      double r = 0.3;
      path.lineTo((float) (b.getX() + (a.getX() - b.getX()) * r), (float) (b.getY() + (a.getY() - b.getY()) * r));
      path.quadTo((float) b.getX(), (float) b.getY(),
          (float) (b.getX() + (c.getX() - b.getX()) * r), (float) (b.getY() + (c.getY() - b.getY()) * r));
    }
    path.lineTo((float) p[p.length - 1].getX(), (float) p[p.length - 1].getY());
    return path;
  }
}
