package dalrarel.graphml.io;

import org.w3c.dom.Node;

import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.graph.base.ObjectIterator;
import dalrarel.graph.base.PortRef;
import dalrarel.graph.view.GraphContext;
import dalrarel.graph.view.NodeRealizer;

/**
 * Keeps two ordered handler lists per kind. Primary lists are searched when reading a DOM element;
 * secondary lists are searched when choosing a handler for output. Every lookup returns the first
 * match in insertion order, so handlers added earlier take precedence.
 */
public class RealizerRegistry
{
  private PortRef primaryRealizers;
  private PortRef secondaryRealizers;
  private PortRef primaryLayouts;
  private PortRef secondaryLayouts;
  /**
   * Shared instance, created by getDefault while holding the class lock.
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
    if (defaultRegistry == null) {
      defaultRegistry = new RealizerRegistry();
      // Insertion order here sets the built-in lookup priority: the first handler added is tried
      // first in both directions.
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
   * Adds the handler to both lists so it is used for reading and for writing. Use the addToPrimary
   * or addToSecondary variants to register for one direction only.
   */
  public void addRealizerType(NodeElementHandler paramNodeElementHandler)
  {
    addToPrimaryRealizers(paramNodeElementHandler);
    addToSecondaryRealizers(paramNodeElementHandler);
  }

  public void addLayoutType(EdgeElementHandler paramEdgeElementHandler)
  {
    addToPrimaryLayouts(paramEdgeElementHandler);
    addToSecondaryLayouts(paramEdgeElementHandler);
  }

  public void addToPrimaryRealizers(NodeElementHandler paramNodeElementHandler)
  {
    this.primaryRealizers.append(paramNodeElementHandler);
  }

  public void addToSecondaryRealizers(NodeElementHandler paramNodeElementHandler)
  {
    this.secondaryRealizers.append(paramNodeElementHandler);
  }

  public void addToPrimaryLayouts(EdgeElementHandler paramEdgeElementHandler)
  {
    this.primaryLayouts.append(paramEdgeElementHandler);
  }

  public void addToSecondaryLayouts(EdgeElementHandler paramEdgeElementHandler)
  {
    this.secondaryLayouts.append(paramEdgeElementHandler);
  }

  public void removeRealizerType(NodeElementHandler paramNodeElementHandler)
  {
    removeFromPrimaryRealizers(paramNodeElementHandler);
    removeFromSecondaryRealizers(paramNodeElementHandler);
  }

  public void removeLayoutType(EdgeElementHandler paramEdgeElementHandler)
  {
    removeFromPrimaryLayouts(paramEdgeElementHandler);
    removeFromSecondaryLayouts(paramEdgeElementHandler);
  }

  public void removeFromPrimaryRealizers(NodeElementHandler paramNodeElementHandler)
  {
    this.primaryRealizers.remove(paramNodeElementHandler);
  }

  public void removeFromSecondaryRealizers(NodeElementHandler paramNodeElementHandler)
  {
    this.secondaryRealizers.remove(paramNodeElementHandler);
  }

  public void removeFromPrimaryLayouts(EdgeElementHandler paramEdgeElementHandler)
  {
    this.primaryLayouts.remove(paramEdgeElementHandler);
  }

  public void removeFromSecondaryLayouts(EdgeElementHandler paramEdgeElementHandler)
  {
    this.secondaryLayouts.remove(paramEdgeElementHandler);
  }

  /**
   * Empties all four lists, including the built-in handlers when called on the default registry.
   * Afterwards every find method returns null.
   */
  public void clear()
  {
    this.primaryRealizers.clear();
    this.primaryLayouts.clear();
    this.secondaryRealizers.clear();
    this.secondaryLayouts.clear();
  }

  /**
   * Output side: returns the first secondary layout handler whose supports accepts the graph and
   * data context, or null when none does.
   */
  public EdgeElementHandler findLayoutForOutput(GraphContext paramGraphContext, DataContext paramDataContext)
  {
    ObjectIterator localObjectIterator = this.secondaryLayouts.cursor();
    while (localObjectIterator.ok()) {
      EdgeElementHandler localEdgeElementHandler = (EdgeElementHandler)localObjectIterator.current();
      if (localEdgeElementHandler.supports(paramGraphContext, paramDataContext)) return localEdgeElementHandler;
      localObjectIterator.next();
    }
    return null;
  }

  public NodeElementHandler findRealizerForOutput(NodeRealizer paramNodeRealizer, DataContext paramDataContext)
  {
    ObjectIterator localObjectIterator = this.secondaryRealizers.cursor();
    while (localObjectIterator.ok()) {
      NodeElementHandler localNodeElementHandler = (NodeElementHandler)localObjectIterator.current();
      if (localNodeElementHandler.supports(paramNodeRealizer, paramDataContext)) return localNodeElementHandler;
      localObjectIterator.next();
    }
    return null;
  }

  /**
   * Parsing side: returns the first primary layout handler whose matchesElement accepts the DOM
   * node, or null.
   */
  public EdgeElementHandler findLayoutForNode(Node paramNode, ParseContext paramParseContext)
  {
    ObjectIterator localObjectIterator = this.primaryLayouts.cursor();
    while (localObjectIterator.ok()) {
      EdgeElementHandler localEdgeElementHandler = (EdgeElementHandler)localObjectIterator.current();
      if (localEdgeElementHandler.matchesElement(paramNode, paramParseContext)) return localEdgeElementHandler;
      localObjectIterator.next();
    }
    return null;
  }

  public NodeElementHandler findRealizerForNode(Node paramNode, ParseContext paramParseContext)
  {
    ObjectIterator localObjectIterator = this.primaryRealizers.cursor();
    while (localObjectIterator.ok()) {
      NodeElementHandler localNodeElementHandler = (NodeElementHandler)localObjectIterator.current();
      if (localNodeElementHandler.matchesElement(paramNode, paramParseContext)) return localNodeElementHandler;
      localObjectIterator.next();
    }
    return null;
  }
}
