/*
 * Keeps a layout beside the graph structure it inherits: each node gets a box of four doubles {x,
 * y, width, height} and each edge an EdgeLayout, both made on first use. Absolute port positions
 * are derived by adding an edge's relative port offsets to the centre of the node at that end, so
 * moving a node also moves its ports.
 */
package dalrarel.lib.layout;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.lib.geom.PointList;
import dalrarel.lib.geom.RectangleD;

/**
 * A graph with a layout: node boxes (upper-left corner and size) and edge paths.
 */
public class LayoutGraph extends FlowNetwork {
  /** Size a node gets when nothing sets one. */
  public static final double DEFAULT_SIZE = 30;

  /**
   * Maps a node to its box array; entries are added by any getter or setter, not only by
   * setLocation and setSize.
   */
  private final Map boxes = new HashMap();
  private final Map paths = new HashMap();

  /**
   * Makes a box at the origin with the default size on first access, so an unknown node still
   * reads as 30 by 30 at (0, 0).
   */
  private double[] box(GraphNode n) {
    double[] b = (double[]) boxes.get(n);
    if (b == null) {
      b = new double[]{0, 0, DEFAULT_SIZE, DEFAULT_SIZE};
      boxes.put(n, b);
    }
    return b;
  }

  public EdgeStyle getEdgeStyle(Object key) {
    return getDataProvider(key);
  }

  public double getX(GraphNode n) {
    return box(n)[0];
  }

  public double getY(GraphNode n) {
    return box(n)[1];
  }

  public double getWidth(GraphNode n) {
    return box(n)[2];
  }

  public double getHeight(GraphNode n) {
    return box(n)[3];
  }

  public void setLocation(GraphNode n, double x, double y) {
    double[] b = box(n);
    b[0] = x;
    b[1] = y;
  }

  public void setSize(GraphNode n, double w, double h) {
    double[] b = box(n);
    b[2] = w;
    b[3] = h;
  }

  /**
   * Centre is the corner plus half the size; a default box gives (15, 15).
   */
  public RectangleD getCenter(GraphNode n) {
    double[] b = box(n);
    return new RectangleD(b[0] + b[2] / 2, b[1] + b[3] / 2);
  }

  /**
   * Like box, this creates and stores an empty path, with no bends and both ports at the centre,
   * on first access.
   */
  public EdgeLayout getEdgeLayout(LayoutEdge e) {
    EdgeLayout l = (EdgeLayout) paths.get(e);
    if (l == null) {
      l = new EdgeLayout();
      paths.put(e, l);
    }
    return l;
  }

  /** Source port point, relative to the centre of the source node. */
  public RectangleD getSourcePoint(LayoutEdge e) {
    return getEdgeLayout(e).sourcePoint;
  }

  public RectangleD getTargetPoint(LayoutEdge e) {
    return getEdgeLayout(e).targetPoint;
  }

  public void setSourcePoint(LayoutEdge e, RectangleD p) {
    getEdgeLayout(e).sourcePoint = p;
  }

  public void setTargetPoint(LayoutEdge e, RectangleD p) {
    getEdgeLayout(e).targetPoint = p;
  }

  /** Absolute source port position. */
  public RectangleD getSourcePointAbs(LayoutEdge e) {
    // Example: a node at (10, 20) of size 30 has centre (25, 35); a source offset of (15, 0) gives
    // (40, 35).
    RectangleD c = getCenter(e.getSource());
    RectangleD p = getSourcePoint(e);
    return new RectangleD(c.getX() + p.getX(), c.getY() + p.getY());
  }

  public RectangleD getTargetPointAbs(LayoutEdge e) {
    RectangleD c = getCenter(e.getTarget());
    RectangleD p = getTargetPoint(e);
    return new RectangleD(c.getX() + p.getX(), c.getY() + p.getY());
  }

  /**
   * Each call builds a new PointList of the bends in order; the port points are not part of it.
   */
  public PointList getBendPoints(LayoutEdge e) {
    return getEdgeLayout(e).toPointList();
  }
}
