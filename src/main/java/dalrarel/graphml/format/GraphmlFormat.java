package dalrarel.graphml.format;

import java.util.StringTokenizer;

import dalrarel.graphml.io.GraphmlReader;
import dalrarel.ext.graphml.keys.KeyDescriptor;
import dalrarel.data.output.TypedDataProvider;
import dalrarel.lib.data.DataAcceptorAdapter;
import dalrarel.lib.data.DataProviderAdapter;
import dalrarel.lib.geom.PointCursor;
import dalrarel.lib.geom.PointList;
import dalrarel.lib.geom.RectangleD;
import dalrarel.graph.base.EdgeStyle;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.lib.layout.EdgeLayout;
import dalrarel.lib.layout.LayoutGraph;
import dalrarel.xml.graphml.core.reader.dom.KeyRegistry;
import dalrarel.xml.graphml.core.writer.AttributeRegistry;

/**
 * GraphML file format.
 * <p>
 * GraphML file format.
 * </p>
 * 
 */
public class GraphmlFormat extends GraphmlReader
{
  /**
   * Whether this format is active.
   */
  protected boolean active = false;

  /**
   * Performs no setup.
   */
  public void initialize()
  {

  }

  public String getFormatName()
  {
    return "GraphML file";
  }

  public String getDefaultExtension()
  {
    return "graphml";
  }

  /**
   * Creates a {@link GraphmlFormat} instance.
   * <p>
   * Creates a {@link GraphmlFormat} instance.
   * </p>
   * 
   * @return a {@link GraphmlFormat} instance.
   */
  public static GraphmlFormat createInstance()
  {
    return new GraphmlFormat();
  }

  public boolean getActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  /**
   * Adds a new node attribute.
   * <p>
   * Adds a new node attribute.
   * </p>
   * 
   * @param cx
   *          the registry.
   * @param name
   *          the name.
   * @param type
   *          the type.
   * @param gdp
   *          the value provider.
   */
  protected static void addNodeAttribute(final AttributeRegistry cx, final String name, final int type, final EdgeStyle gdp)
  {
    cx.addNodeProvider(new TypedDataProvider(name, gdp, 1, type));
  }

  /**
   * Adds a new edge attribute.
   * <p>
   * Adds a new edge attribute.
   * </p>
   * 
   * @param cx
   *          the registry.
   * @param name
   *          the name.
   * @param type
   *          the type.
   * @param gdp
   *          the value provider.
   */
  protected static void addEdgeAttribute(final AttributeRegistry cx, final String name, final int type, final EdgeStyle gdp)
  {
    cx.addEdgeProvider(new TypedDataProvider(name, gdp, 2, type));
  }

  /**
   * Register output attributes.
   * <p>
   * Register output attributes.
   * </p>
   * 
   * @param reg
   *          the registry.
   */
  public static void registerAttributes(final AttributeRegistry reg)
  {
    // Each name and type code here is mirrored in registerKeys, so a value written by a getter is
    // read back by the setter or parser registered under the same name. Node attributes pass 1 and
    // edge attributes pass 2 as the third argument.
    addNodeAttribute(reg, "x", 4, new NodeXGetter());
    addNodeAttribute(reg, "y", 4, new NodeYGetter());
    addNodeAttribute(reg, "width", 4, new NodeWidthGetter());
    addNodeAttribute(reg, "height", 4, new NodeHeightGetter());
    addEdgeAttribute(reg, "sourcePortX", 4, new SourcePortXGetter());
    addEdgeAttribute(reg, "sourcePortY", 4, new SourcePortYGetter());
    addEdgeAttribute(reg, "targetPortX", 4, new TargetPortXGetter());
    addEdgeAttribute(reg, "targetPortY", 4, new TargetPortYGetter());
    addEdgeAttribute(reg, "bendsX", 5, new BendsXFormatter());
    addEdgeAttribute(reg, "bendsY", 5, new BendsYFormatter());
  }

  /**
   * Register input attributes.
   * <p>
   * Register input attributes.
   * </p>
   * 
   * @param keys
   *          the registry.
   */
  public static void registerKeys(final KeyRegistry keys)
  {
    // The name, the type code and the node (1) or edge (2) value must agree with the entries in
    // registerAttributes, or a written file does not read back.
    keys.addKey(new KeyDescriptor("x", new NodeXSetter(), 1, 4));
    keys.addKey(new KeyDescriptor("y", new NodeYSetter(), 1, 4));
    keys.addKey(new KeyDescriptor("width", new NodeWidthSetter(), 1, 4));
    keys.addKey(new KeyDescriptor("height", new NodeHeightSetter(), 1, 4));
    keys.addKey(new KeyDescriptor("sourcePortX", new SourcePortXSetter(), 2, 4));
    keys.addKey(new KeyDescriptor("sourcePortY", new SourcePortYSetter(), 2, 4));
    keys.addKey(new KeyDescriptor("targetPortX", new TargetPortXSetter(), 2, 4));
    keys.addKey(new KeyDescriptor("targetPortY", new TargetPortYSetter(), 2, 4));
    keys.addKey(new KeyDescriptor("bendsX", new BendsXParser(), 2, 5));
    keys.addKey(new KeyDescriptor("bendsY", new BendsYParser(), 2, 5));
  }

  // node getters.
  /**
   * Node x coordinate getter.
   * <p>
   * Node x coordinate getter.
   * </p>
   */
  public static class NodeXGetter extends AbstractNodeObjectHandler
  {
    public Object getNodeValue(final GraphNode n, final LayoutGraph g)
    {
      return new Double(g.getX(n));
    }

  }

  /**
   * Node y coordinate getter.
   * <p>
   * Node y coordinate getter.
   * </p>
   */
  public static class NodeYGetter extends AbstractNodeObjectHandler
  {
    public Object getNodeValue(final GraphNode n, final LayoutGraph g)
    {
      return new Double(g.getY(n));
    }

  }

  /**
   * Node bounding box width getter.
   * <p>
   * Node bounding box width getter.
   * </p>
   */
  public static class NodeWidthGetter extends AbstractNodeObjectHandler
  {
    public Object getNodeValue(final GraphNode n, final LayoutGraph g)
    {
      return new Double(g.getWidth(n));
    }

  }

  /**
   * Node bounding box height getter.
   * <p>
   * Node bounding box height getter.
   * </p>
   */
  public static class NodeHeightGetter extends AbstractNodeObjectHandler
  {
    public Object getNodeValue(final GraphNode n, final LayoutGraph g)
    {
      return new Double(g.getHeight(n));
    }

  }

  // edge path getters
  /**
   * Edge source port x coordinate getter.
   * <p>
   * Edge source port x coordinate getter.
   * </p>
   */
  public static class SourcePortXGetter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      return new Double(g.getSourcePoint(e).getX());
    }

  }

  /**
   * Edge source port y coordinate getter.
   * <p>
   * Edge source port y coordinate getter.
   * </p>
   */
  public static class SourcePortYGetter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      return new Double(g.getSourcePoint(e).getY());
    }

  }

  /**
   * Edge target port x coordinate getter.
   * <p>
   * Edge target port x coordinate getter.
   * </p>
   */
  public static class TargetPortXGetter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      return new Double(g.getTargetPoint(e).getX());
    }

  }

  /**
   * Edge target port y coordinate getter.
   * <p>
   * Edge target port y coordinate getter.
   * </p>
   */
  public static class TargetPortYGetter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      return new Double(g.getTargetPoint(e).getY());
    }

  }

  /**
   * Edge bend x coordinates formatter.
   * <p>
   * Edge bend x coordinates formatter.
   * </p>
   */
  public static class BendsXFormatter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      final StringBuffer sb = new StringBuffer();
      // Only x values are written, separated by single spaces and in bend order. BendsYFormatter
      // writes the y values in the same order, so the i-th tokens of both strings form one bend.
      // Bends (10,20) and (30,40) give "10.0 30.0".
      final PointList path = g.getBendPoints(e);
      // An edge without bends yields an empty string, not null.
      if (path.size() == 0)
      {
        return "";
      }
      else
      {
        final PointCursor it = path.cursor();
        sb.append(it.point().getX());
        // The first value is appended before the loop, so separators fall only between values and
        // never lead or trail.
        for (it.next(); it.ok(); it.next())
        {
          sb.append(" ").append(it.point().getX());
        }
        return sb.toString();
      }
    }
  }

  /**
   * Edge bend y coordinates formatter.
   * <p>
   * Edge bend y coordinates formatter.
   * </p>
   */
  public static class BendsYFormatter extends AbstractEdgeObjectHandler
  {
    public Object getEdgeValue(final LayoutEdge e, final LayoutGraph g)
    {
      final StringBuffer sb = new StringBuffer();
      // Mirrors BendsXFormatter: bends (10,20) and (30,40) give "20.0 40.0".
      final PointList path = g.getBendPoints(e);
      if (path.size() == 0)
      {
        return "";
      }
      else
      {
        final PointCursor it = path.cursor();
        sb.append(it.point().getY());
        for (it.next(); it.ok(); it.next())
        {
          sb.append(" ").append(it.point().getY());
        }
        return sb.toString();
      }
    }
  }

  // node setters
  /**
   * Node x coordinate setter.
   * <p>
   * Node x coordinate setter.
   * </p>
   */
  public static class NodeXSetter extends AbstractNodeDoubleHandler
  {
    public void applyNodeDouble(final GraphNode n, final LayoutGraph g, final double value)
    {
      // Only x changes. The current y is read back so that the node keeps its vertical position.
      g.setLocation(n, value, g.getY(n));
    }

  }

  /**
   * Node y coordinate setter.
   * <p>
   * Node y coordinate setter.
   * </p>
   */
  public static class NodeYSetter extends AbstractNodeDoubleHandler
  {
    public void applyNodeDouble(final GraphNode n, final LayoutGraph g, final double value)
    {
      g.setLocation(n, g.getX(n), value);
    }

  }

  /**
   * Node bounding box width setter.
   * <p>
   * Node bounding box width setter.
   * </p>
   */
  public static class NodeWidthSetter extends AbstractNodeDoubleHandler
  {
    public void applyNodeDouble(final GraphNode n, final LayoutGraph g, final double value)
    {
      // The upper-left corner stays, so x, y and the size may be applied in any order.
      g.setSize(n, value, g.getHeight(n));
    }

  }

  /**
   * Node bounding box height setter.
   * <p>
   * Node bounding box height setter.
   * </p>
   */
  public static class NodeHeightSetter extends AbstractNodeDoubleHandler
  {
    public void applyNodeDouble(final GraphNode n, final LayoutGraph g, final double value)
    {
      g.setSize(n, g.getWidth(n), value);
    }

  }

  // edge setters
  /**
   * Edge source port x coordinate setter.
   * <p>
   * Edge source port x coordinate setter.
   * </p>
   */
  public static class SourcePortXSetter extends AbstractEdgeDoubleHandler
  {
    public void applyEdgeDouble(final LayoutEdge e, final LayoutGraph g, final double value)
    {
      // Only x is replaced and y is taken from the current source point, so the x and y keys may
      // be applied in either order.
      g.setSourcePoint(e, new RectangleD(value, g.getSourcePoint(e).getY()));
    }

  }

  /**
   * Edge source port y coordinate setter.
   * <p>
   * Edge source port y coordinate setter.
   * </p>
   */
  public static class SourcePortYSetter extends AbstractEdgeDoubleHandler
  {
    public void applyEdgeDouble(final LayoutEdge e, final LayoutGraph g, final double value)
    {
      g.setSourcePoint(e, new RectangleD(g.getSourcePoint(e).getX(), value));
    }

  }

  /**
   * Edge target port x coordinate setter.
   * <p>
   * Edge target port x coordinate setter.
   * </p>
   */
  public static class TargetPortXSetter extends AbstractEdgeDoubleHandler
  {
    public void applyEdgeDouble(final LayoutEdge e, final LayoutGraph g, final double value)
    {
      // As with the source port, the other coordinate is kept, so the order of the x and y keys
      // does not matter.
      g.setTargetPoint(e, new RectangleD(value, g.getTargetPoint(e).getY()));
    }

  }

  /**
   * Edge target port y coordinate setter.
   * <p>
   * Edge target port y coordinate setter.
   * </p>
   */
  public static class TargetPortYSetter extends AbstractEdgeDoubleHandler
  {
    public void applyEdgeDouble(final LayoutEdge e, final LayoutGraph g, final double value)
    {
      g.setTargetPoint(e, new RectangleD(g.getTargetPoint(e).getX(), value));
    }

  }

  /**
   * Edge bend x coordinates parser.
   * <p>
   * Edge bend x coordinates parser.
   * </p>
   */
  public static class BendsXParser extends AbstractStringEdgeHandler
  {
    public void applyStringValue(final LayoutEdge e, final LayoutGraph g, final String value)
    {
      // Tokens are split on spaces, and runs of spaces produce no empty tokens. A token that is
      // not a number throws NumberFormatException, and the bends set from earlier tokens stay
      // changed.
      final StringTokenizer st = new StringTokenizer(value, " ");
      int i = 0;
      final EdgeLayout path = g.getEdgeLayout(e);
      while (st.hasMoreTokens())
      {
        final double x = Double.parseDouble(st.nextToken());
        // The i-th token sets the x of the i-th bend and keeps its y. Tokens beyond the current
        // bend count append bends with y 0, and bends past the last token are left as they are.
        // Because of this, bendsX and bendsY may be applied in either order. Starting with no
        // bends, "10 30" and "20 40" give (10,20) and (30,40).
        if (i < path.bendCount())
        {
          path.setBend(i, x, path.getBend(i).getY());
        }
        else
        {
          path.addBend(x, 0);
        }
        ++i;

      }
    }

  }

  /**
   * Edge bend y coordinates parser.
   * <p>
   * Edge bend y coordinates parser.
   * </p>
   */
  public static class BendsYParser extends AbstractStringEdgeHandler
  {
    public void applyStringValue(final LayoutEdge e, final LayoutGraph g, final String value)
    {
      final StringTokenizer st = new StringTokenizer(value, " ");
      int i = 0;
      final EdgeLayout path = g.getEdgeLayout(e);
      while (st.hasMoreTokens())
      {
        final double y = Double.parseDouble(st.nextToken());
        // Mirrors BendsXParser: existing bends get a new y, and extra tokens append bends with x
        // 0.
        if (i < path.bendCount())
        {
          path.setBend(i, path.getBend(i).getX(), y);
        }
        else
        {
          path.addBend(0, y);
        }
        ++i;

      }

    }

  }

  /**
   * Wrapper node getter delegate.
   * <p>
   * Wrapper node getter delegate.
   * </p>
   */
  public static abstract class AbstractNodeObjectHandler extends DataProviderAdapter
  {
    public Object get(final Object context)
    {
      // The context must be a GraphNode whose graph is a LayoutGraph; anything else fails with a
      // ClassCastException.
      final GraphNode n = (GraphNode) context;
      return getNodeValue(n, (LayoutGraph) n.getGraph());
    }

    /**
     * Returns the value to write for the specified node.
     *
     */
    public abstract Object getNodeValue(GraphNode n, LayoutGraph g);
  }

  /**
   * Wrapper edge getter delegate.
   * <p>
   * Wrapper edge getter delegate.
   * </p>
   */
  public static abstract class AbstractEdgeObjectHandler extends DataProviderAdapter
  {
    public Object get(final Object context)
    {
      // The context must be a LayoutEdge whose graph is a LayoutGraph; anything else fails with a
      // ClassCastException.
      final LayoutEdge e = (LayoutEdge) context;
      return getEdgeValue(e, (LayoutGraph) e.getGraph());
    }

    /**
     * Returns the value to write for the specified edge.
     * <p>
     * Returns the value to write for the specified edge.
     * </p>
     */
    public abstract Object getEdgeValue(LayoutEdge e, LayoutGraph g);
  }

  /**
   * Wrapper node double parser.
   * <p>
   * Wrapper node double parser.
   * </p>
   */
  public static abstract class AbstractNodeDoubleHandler extends DataAcceptorAdapter
  {
    public void setDouble(final Object context, final double value)
    {
      // The same precondition as the node getter applies: a GraphNode that belongs to a
      // LayoutGraph.
      final GraphNode n = (GraphNode) context;
      applyNodeDouble(n, (LayoutGraph) n.getGraph(), value);
    }

    /**
     * Applies the deserialized double value to the specified node.
     * <p>
     * Applies the deserialized double value to the specified node.
     * </p>
     */
    public abstract void applyNodeDouble(GraphNode n, LayoutGraph g, double value);
  }

  /**
   * Wrapper edge double parser.
   * <p>
   * Wrapper edge double parser.
   * </p>
   */
  public static abstract class AbstractEdgeDoubleHandler extends DataAcceptorAdapter
  {
    public void setDouble(final Object context, final double value)
    {
      // The same precondition as the edge getter applies: a LayoutEdge that belongs to a
      // LayoutGraph.
      final LayoutEdge e = (LayoutEdge) context;
      applyEdgeDouble(e, (LayoutGraph) e.getGraph(), value);
    }

    /**
     * Applies the deserialized double value to the specified edge.
     * <p>
     * Applies the deserialized double value to the specified edge.
     * </p>
     */
    public abstract void applyEdgeDouble(LayoutEdge e, LayoutGraph g, double value);
  }

  /**
   * Wrapper edge string parser.
   * <p>
   * Wrapper edge string parser.
   * </p>
   */
  public static abstract class AbstractStringEdgeHandler extends DataAcceptorAdapter
  {
    public void set(final Object context, final Object value)
    {
      final LayoutEdge e = (LayoutEdge) context;
      // A null value throws a NullPointerException. Any other object is turned into a string with
      // toString() before it is parsed.
      applyStringValue(e, (LayoutGraph) e.getGraph(), value.toString());
    }

    /**
     * Applies the deserialized string value to the specified edge.
     * <p>
     * Applies the deserialized string value to the specified edge.
     * </p>
     */
    public abstract void applyStringValue(LayoutEdge e, LayoutGraph g, String value);
  }

}
