/*
 * Holds the look of one edge and paints it. createPath turns the point array (first port, bends,
 * last port) into a Java2D path for the curve kind, and paint strokes that path. paint then adds a
 * filled arrowhead at the last point and the label near the middle segment. Each curve kind
 * applies only when its point count fits; otherwise the edge is drawn as straight segments.
 */
package dalrarel.graph.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The look of an edge: line colour and width, target arrow, label, and the kind of curve drawn
 * through its points (straight segments, quadratic or cubic curves, an arc, a spline).
 */
public class GraphContext {
  public static final byte CURVE_STRAIGHT = 0;
  public static final byte CURVE_QUAD = 1;
  public static final byte CURVE_ARC = 2;
  public static final byte CURVE_BEZIER = 3;
  public static final byte CURVE_SPLINE = 4;

  private byte curve = CURVE_STRAIGHT;
  private Color lineColor = Color.black;
  private float lineWidth = 1f;
  private boolean targetArrow = true;
  private String label = "";
  private double arcHeight = 20;

  public GraphContext() {
  }

  public GraphContext(byte curve) {
    this.curve = curve;
  }

  public byte getCurve() { return curve; }
  public void setCurve(byte curve) { this.curve = curve; }
  public Color getLineColor() { return lineColor; }
  public void setLineColor(Color c) { this.lineColor = c; }
  public float getLineWidth() { return lineWidth; }
  public void setLineWidth(float w) { this.lineWidth = w; }
  public boolean hasTargetArrow() { return targetArrow; }
  public void setTargetArrow(boolean a) { this.targetArrow = a; }
  public String getLabelText() { return label; }
  public void setLabelText(String label) { this.label = label == null ? "" : label; }
  public double getArcHeight() { return arcHeight; }
  public void setArcHeight(double h) { this.arcHeight = h; }

  /** Builds the path through the points (port, bends, port). */
  protected GeneralPath createPath(Point2D[] p) {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) p[0].getX(), (float) p[0].getY());
    int n = p.length;
    // For an arc, the control point lies 2*arcHeight off the chord's midpoint along its
    // perpendicular, so the apex is arcHeight away: (0,0) to (100,0) with arcHeight 20 gives
    // control (50,40) and apex (50,20).
    if (curve == CURVE_ARC && n == 2) {
      double mx = (p[0].getX() + p[1].getX()) / 2, my = (p[0].getY() + p[1].getY()) / 2;
      double dx = p[1].getX() - p[0].getX(), dy = p[1].getY() - p[0].getY();
      // The lower bound on the length avoids dividing by zero when both ends coincide.
      double len = Math.max(1e-9, Math.hypot(dx, dy));
      path.quadTo((float) (mx - dy / len * 2 * arcHeight), (float) (my + dx / len * 2 * arcHeight),
          (float) p[1].getX(), (float) p[1].getY());
    } else if (curve == CURVE_QUAD && n > 2) {
      // Bends act as control points, and the curve passes through the midpoints between
      // consecutive bends; with one bend the loop is skipped and a single quad uses that bend.
      for (int i = 1; i < n - 2; i++) {
        path.quadTo((float) p[i].getX(), (float) p[i].getY(),
            (float) ((p[i].getX() + p[i + 1].getX()) / 2), (float) ((p[i].getY() + p[i + 1].getY()) / 2));
      }
      path.quadTo((float) p[n - 2].getX(), (float) p[n - 2].getY(), (float) p[n - 1].getX(), (float) p[n - 1].getY());
    } else if (curve == CURVE_BEZIER && n == 4) {
      // Bezier needs exactly two bends to serve as the two control points; any other count falls
      // back to straight lines.
      path.curveTo((float) p[1].getX(), (float) p[1].getY(), (float) p[2].getX(), (float) p[2].getY(),
          (float) p[3].getX(), (float) p[3].getY());
    } else if (curve == CURVE_SPLINE && n > 2) {
      for (int i = 0; i < n - 1; i++) {
        // A Catmull-Rom segment from b to c is written as a cubic with controls b + (c - a)/6 and
        // c - (d - b)/6, and clamping the indices reuses the end points for the first and last
        // segments.
        Point2D a = p[Math.max(0, i - 1)], b = p[i], c = p[i + 1], d = p[Math.min(n - 1, i + 2)];
        path.curveTo((float) (b.getX() + (c.getX() - a.getX()) / 6), (float) (b.getY() + (c.getY() - a.getY()) / 6),
            (float) (c.getX() - (d.getX() - b.getX()) / 6), (float) (c.getY() - (d.getY() - b.getY()) / 6),
            (float) c.getX(), (float) c.getY());
      }
    } else {
      for (int i = 1; i < n; i++) {
        path.lineTo((float) p[i].getX(), (float) p[i].getY());
      }
    }
    return path;
  }

  /** Paints the edge through the given points in world coordinates. */
  public void paint(Graphics2D g, Point2D[] points) {
    // A null colour makes the edge invisible, so neither the line, the arrow nor the label is
    // drawn.
    if (lineColor == null) {
      return;
    }
    g.setColor(lineColor);
    g.setStroke(new BasicStroke(lineWidth));
    g.draw(createPath(points));
    int n = points.length;
    if (targetArrow) {
      // The arrowhead is a triangle with 10-unit sides set 0.4 radians to either side of the last
      // segment's direction, with its tip on the last point.
      Point2D a = points[n - 2], b = points[n - 1];
      double ang = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
      GeneralPath arrow = new GeneralPath();
      arrow.moveTo((float) b.getX(), (float) b.getY());
      arrow.lineTo((float) (b.getX() - 10 * Math.cos(ang - 0.4)), (float) (b.getY() - 10 * Math.sin(ang - 0.4)));
      arrow.lineTo((float) (b.getX() - 10 * Math.cos(ang + 0.4)), (float) (b.getY() - 10 * Math.sin(ang + 0.4)));
      arrow.closePath();
      g.fill(arrow);
    }
    if (label.length() > 0) {
      // The label sits 3 units right of and above the midpoint of the middle segment: 2 points use
      // segment 0-1, and 5 points use segment 2-3.
      Point2D a = points[(n - 1) / 2], b = points[(n - 1) / 2 + 1];
      g.setFont(new Font("SansSerif", Font.PLAIN, 10));
      g.drawString(label, (float) ((a.getX() + b.getX()) / 2 + 3), (float) ((a.getY() + b.getY()) / 2 - 3));
    }
  }
}
