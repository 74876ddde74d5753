/*
 * Keeps ordered lists of node realizer handlers and edge layout handlers. Each kind has a primary
 * list, searched when reading by matching a DOM element, and a secondary list, searched when
 * writing by matching an in-memory realizer. addRealizerType and addLayoutType put a handler in
 * both lists, while the addTo and removeFrom methods touch one side only. Every lookup scans in
 * insertion order and returns the first match or null, so earlier handlers take priority. A lazily
 * built shared instance is preloaded with six node handlers and six edge handlers.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Node;

import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.graph.base.ObjectIterator;
import dalrarel.graph.base.PortRef;
import dalrarel.graph.view.GraphContext;
import dalrarel.graph.view.NodeRealizer;

public class RealizerRegistry
{
  /**
   * PortRef serves as an ordered list here, driven through append, remove, clear and cursor.
   */
  private PortRef primaryRealizers;
  private PortRef secondaryRealizers;
  private PortRef primaryLayouts;
  private PortRef secondaryLayouts;
  /**
   * Created and assigned only inside the synchronized getDefault; the handler lists themselves
   * have no locking.
   */
  private static RealizerRegistry defaultRegistry;

  public RealizerRegistry()
  {
    this.primaryRealizers = new PortRef();
    this.secondaryRealizers = new PortRef();
    this.primaryLayouts = new PortRef();
    this.secondaryLayouts = new PortRef();
  }

  // Lazily creates the shared registry holding the built-in handlers.
  static synchronized RealizerRegistry getDefault()
  {
    // Built only once, so registrations made later on the shared instance are seen by every
    // caller, and the order below sets their matching priority.
    if (defaultRegistry == null) {
      defaultRegistry = new RealizerRegistry();
      defaultRegistry.addRealizerType(new FirstNodeElementHandler());
      defaultRegistry.addRealizerType(new SecondNodeElementHandler());
      defaultRegistry.addRealizerType(new ThirdNodeElementHandler());
      defaultRegistry.addRealizerType(new FourthNodeElementHandler());
      defaultRegistry.addRealizerType(new FifthNodeElementHandler());
      defaultRegistry.addRealizerType(new SixthNodeElementHandler());
      defaultRegistry.addLayoutType(new FirstEdgeElementHandler());
      defaultRegistry.addLayoutType(new SecondEdgeElementHandler());
      defaultRegistry.addLayoutType(new ThirdEdgeElementHandler());
      defaultRegistry.addLayoutType(new FourthEdgeElementHandler());
      defaultRegistry.addLayoutType(new FifthEdgeElementHandler());
      defaultRegistry.addLayoutType(new SixthEdgeElementHandler());
    }
    return defaultRegistry;
  }

  /**
   * Registers the handler for both reading and writing; addToPrimaryRealizers alone would limit it
   * to reading.
   */
  public void addRealizerType(NodeElementHandler handler)
  {
    addToPrimaryRealizers(handler);
    addToSecondaryRealizers(handler);
  }

  public void addLayoutType(EdgeElementHandler handler)
  {
    addToPrimaryLayouts(handler);
    addToSecondaryLayouts(handler);
  }

  public void addToPrimaryRealizers(NodeElementHandler handler)
  {
    // Appending puts the handler after all existing ones, so it is tried only when none of them
    // matches.
    this.primaryRealizers.append(handler);
  }

  public void addToSecondaryRealizers(NodeElementHandler handler)
  {
    this.secondaryRealizers.append(handler);
  }

  public void addToPrimaryLayouts(EdgeElementHandler handler)
  {
    this.primaryLayouts.append(handler);
  }

  public void addToSecondaryLayouts(EdgeElementHandler handler)
  {
    this.secondaryLayouts.append(handler);
  }

  public void removeRealizerType(NodeElementHandler handler)
  {
    removeFromPrimaryRealizers(handler);
    removeFromSecondaryRealizers(handler);
  }

  public void removeLayoutType(EdgeElementHandler handler)
  {
    removeFromPrimaryLayouts(handler);
    removeFromSecondaryLayouts(handler);
  }

  public void removeFromPrimaryRealizers(NodeElementHandler handler)
  {
    this.primaryRealizers.remove(handler);
  }

  public void removeFromSecondaryRealizers(NodeElementHandler handler)
  {
    this.secondaryRealizers.remove(handler);
  }

  public void removeFromPrimaryLayouts(EdgeElementHandler handler)
  {
    this.primaryLayouts.remove(handler);
  }

  public void removeFromSecondaryLayouts(EdgeElementHandler handler)
  {
    this.secondaryLayouts.remove(handler);
  }

  /**
   * Empties all four lists; on the shared instance the built-in handlers stay gone, because
   * getDefault rebuilds only while the field is null.
   */
  public void clear()
  {
    this.primaryRealizers.clear();
    this.primaryLayouts.clear();
    this.secondaryRealizers.clear();
    this.secondaryLayouts.clear();
  }

  public EdgeElementHandler findLayoutForOutput(GraphContext realizer, DataContext ctx)
  {
    // Output lookups walk the secondary lists and ask handler.supports; input lookups walk the
    // primary lists and ask matchesElement.
    ObjectIterator it = this.secondaryLayouts.cursor();
    while (it.ok()) {
      EdgeElementHandler handler = (EdgeElementHandler)it.current();
      // The first supporting handler is returned, so order of registration decides between
      // overlapping handlers.
      if (handler.supports(realizer, ctx)) return handler;
      it.next();
    }
    return null;
  }

  public NodeElementHandler findRealizerForOutput(NodeRealizer realizer, DataContext ctx)
  {
    ObjectIterator it = this.secondaryRealizers.cursor();
    while (it.ok()) {
      NodeElementHandler handler = (NodeElementHandler)it.current();
      if (handler.supports(realizer, ctx)) return handler;
      it.next();
    }
    return null;
  }

  public EdgeElementHandler findLayoutForNode(Node element, ParseContext ctx)
  {
    // Returns null when no registered layout handler matches the element.
    ObjectIterator it = this.primaryLayouts.cursor();
    while (it.ok()) {
      EdgeElementHandler handler = (EdgeElementHandler)it.current();
      if (handler.matchesElement(element, ctx)) return handler;
      it.next();
    }
    return null;
  }

  public NodeElementHandler findRealizerForNode(Node element, ParseContext ctx)
  {
    // Returns null when nothing matches; readRealizer then tries the shared registry and finally
    // reports the element.
    ObjectIterator it = this.primaryRealizers.cursor();
    while (it.ok()) {
      NodeElementHandler handler = (NodeElementHandler)it.current();
      if (handler.matchesElement(element, ctx)) return handler;
      it.next();
    }
    return null;
  }
}
