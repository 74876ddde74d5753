/*
 * A Swing component that paints a GraphReaderContext through a world-to-device transform set by a
 * view point and a zoom. fitContent takes the world bounds of the nodes and bends, then sets the
 * view point and component size to frame them. paintContent draws the background in device space.
 * Under the transform it then draws group nodes, edges with their end points clipped to their node
 * boxes, and the remaining nodes, so edges lie above groups and below ordinary nodes.
 */
package dalrarel.graph.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JComponent;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.view.hierarchy.FolderHelper;
import dalrarel.lib.geom.PointList;
import dalrarel.lib.geom.RectangleD;

/**
 * A Swing view of a graph: the part of the world starting at the view point, scaled by the zoom,
 * fills the component. Group nodes are painted first, then edges, then the other nodes.
 */
public class ExportablePage extends JComponent {
  private final GraphReaderContext graph;
  private final ImageBackgroundRenderer backgroundRenderer;
  /**
   * The world coordinates shown at the component's top-left corner.
   */
  private double viewX;
  private double viewY;
  private double zoom = 1.0;

  public ExportablePage(GraphReaderContext graph) {
    this.graph = graph;
    this.backgroundRenderer = new ImageBackgroundRenderer(this);
  }

  public GraphReaderContext getGraph2D() {
    return graph;
  }

  public ImageBackgroundRenderer getBackgroundRenderer() {
    return backgroundRenderer;
  }

  public double getZoom() {
    return zoom;
  }

  public void setZoom(double zoom) {
    this.zoom = zoom;
  }

  public double getViewX() {
    return viewX;
  }

  public double getViewY() {
    return viewY;
  }

  public Point getViewPoint() {
    // floor is used rather than a cast, so negative coordinates round down and -0.5 becomes -1,
    // not 0.
    return new Point((int) Math.floor(viewX), (int) Math.floor(viewY));
  }

  public void setViewPoint(int x, int y) {
    setViewPoint2D(x, y);
  }

  public void setViewPoint2D(double x, double y) {
    viewX = x;
    viewY = y;
  }

  public void updateView() {
    repaint();
  }

  /** The box around all nodes and bends of the graph, or an empty box for an empty graph. */
  public Rectangle2D getWorldBounds() {
    Rectangle2D r = null;
    for (Iterator it = graph.nodeIterator(); it.hasNext();) {
      GraphNode n = (GraphNode) it.next();
      Rectangle2D b = new Rectangle2D.Double(graph.getX(n), graph.getY(n), graph.getWidth(n), graph.getHeight(n));
      if (r == null) r = b; else r.add(b);
    }
    for (Iterator it = graph.edgeIterator(); it.hasNext();) {
      PointList pl = graph.getBendPoints((LayoutEdge) it.next());
      for (int i = 0; i < pl.size(); i++) {
        r.add(pl.get(i).getX(), pl.get(i).getY());
      }
    }
    return r == null ? new Rectangle2D.Double() : r;
  }

  /** Sizes the view to show the whole graph with the given margin (world units) at the zoom. */
  public void fitContent(double margin) {
    Rectangle2D b = getWorldBounds();
    setViewPoint2D(b.getX() - margin, b.getY() - margin);
    // The size is the world extent plus both margins, times the zoom, so bounds of 200 by 100 with
    // margin 10 and zoom 2 give 440 by 240 pixels.
    setSize(new Dimension((int) Math.ceil((b.getWidth() + 2 * margin) * zoom),
        (int) Math.ceil((b.getHeight() + 2 * margin) * zoom)));
  }

  protected void paintComponent(Graphics g) {
    paintContent((Graphics2D) g);
  }

  /** Paints the background and the visible part of the graph. */
  public void paintContent(Graphics2D g) {
    // Drawn before the transform, so the background covers the component in pixel units.
    backgroundRenderer.paint(g, getWidth(), getHeight());
    AffineTransform old = g.getTransform();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Scaling and then translating maps world x to (x - viewX) * zoom, which puts the view point
    // at the device origin.
    g.scale(zoom, zoom);
    g.translate(-viewX, -viewY);
    paintNodes(g, true);
    for (Iterator it = graph.edgeIterator(); it.hasNext();) {
      LayoutEdge e = (LayoutEdge) it.next();
      PointList bends = graph.getBendPoints(e);
      Point2D[] pts = new Point2D[bends.size() + 2];
      RectangleD s = graph.getSourcePointAbs(e), t = graph.getTargetPointAbs(e);
      pts[0] = new Point2D.Double(s.getX(), s.getY());
      for (int i = 0; i < bends.size(); i++) {
        pts[i + 1] = new Point2D.Double(bends.get(i).getX(), bends.get(i).getY());
      }
      pts[pts.length - 1] = new Point2D.Double(t.getX(), t.getY());
      // Port points that lie inside a node's box are moved out to its border, so the line starts
      // at the node's outline.
      pts[0] = clip(pts[0], pts[1], box(e.getSource()));
      pts[pts.length - 1] = clip(pts[pts.length - 1], pts[pts.length - 2], box(e.getTarget()));
      graph.getRealizer(e).paint(g, pts);
    }
    paintNodes(g, false);
    // Restores the caller's transform so that later painting is not zoomed or shifted.
    g.setTransform(old);
  }

  private Rectangle2D box(GraphNode n) {
    return new Rectangle2D.Double(graph.getX(n), graph.getY(n), graph.getWidth(n), graph.getHeight(n));
  }

  /** Moves an edge end lying inside its node's box to where the segment leaves the box. */
  private static Point2D clip(Point2D end, Point2D toward, Rectangle2D box) {
    // The end is returned unchanged when it is outside the box or the next point is inside it,
    // since then no crossing is sought.
    if (!box.contains(end) || box.contains(toward)) {
      return end;
    }
    // Bisection keeps lo inside the box and hi outside it. After 30 halvings the crossing is fixed
    // to within 2^-30 of the segment, and hi is used so the point lies just outside. For example,
    // end (50,50) in box 0..100 toward (150,50) yields about (100,50).
    double lo = 0, hi = 1;
    for (int i = 0; i < 30; i++) {
      double m = (lo + hi) / 2;
      if (box.contains(end.getX() + (toward.getX() - end.getX()) * m, end.getY() + (toward.getY() - end.getY()) * m)) {
        lo = m;
      } else {
        hi = m;
      }
    }
    return new Point2D.Double(end.getX() + (toward.getX() - end.getX()) * hi, end.getY() + (toward.getY() - end.getY()) * hi);
  }

  private void paintNodes(Graphics2D g, boolean groups) {
    FolderHelper hierarchy = FolderHelper.forGraph(graph);
    for (Iterator it = graph.nodeIterator(); it.hasNext();) {
      GraphNode n = (GraphNode) it.next();
      NodeRealizer r = graph.getRealizer(n);
      // A node counts as a group when its realizer says so, or when the folder hierarchy, if there
      // is one, marks it.
      boolean group = r.getKind() == NodeRealizer.KIND_GROUP || hierarchy != null && hierarchy.isGroupNode(n);
      if (group == groups) {
        r.paint(g, graph.getX(n), graph.getY(n), graph.getWidth(n), graph.getHeight(n));
      }
    }
  }
}
