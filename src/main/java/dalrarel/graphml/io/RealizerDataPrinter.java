/*
 * Writes a node's realizer (nodegraphics) or an edge's realizer (edgegraphics) as GraphML data.
 * The registry is taken from the context lookup, or the default registry when the lookup has none.
 * The registry picks a handler for the realizer, and that handler names the element and writes its
 * attributes and content. When the current graph is not a GraphReaderContext, or no handler fits,
 * the data stays empty.
 */
package dalrarel.graphml.io;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.view.GraphContext;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.graph.view.NodeRealizer;
import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataPrinter;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * Writes the realizer of each node (key type nodegraphics) or edge (edgegraphics) through the
 * first handler of the registry that supports it.
 */
class RealizerDataPrinter implements DataPrinter {
  /**
   * Fixed at construction, so one printer serves only nodes or only edges, and the key type it
   * declares matches the items it prints.
   */
  private final boolean nodes;

  RealizerDataPrinter(boolean nodes) {
    this.nodes = nodes;
  }

  public void printKeyAttributes(DataContext ctx, DataSink res) {
    res.writeAttribute("yfiles.type", nodes ? "nodegraphics" : "edgegraphics");
  }

  public void printKeyOutput(DataContext ctx, DataSink res) {
  }

  public void printDataAttributes(DataContext ctx, DataSink res) {
  }

  public void printDataOutput(DataContext ctx, DataSink res) {
    // Realizers live only on a GraphReaderContext, so items of any other graph get no realizer
    // element.
    if (!(ctx.getCurrentGraph() instanceof GraphReaderContext)) {
      return;
    }
    GraphReaderContext g = (GraphReaderContext) ctx.getCurrentGraph();
    RealizerRegistry reg = (RealizerRegistry) ctx.lookup(RealizerRegistry.class);
    if (reg == null) {
      reg = RealizerRegistry.getDefault();
    }
    if (nodes) {
      NodeRealizer r = g.getRealizer((GraphNode) ctx.getCurrentItem());
      NodeElementHandler h = reg.findRealizerForOutput(r, ctx);
      // If no handler supports this realizer, nothing is written and the data element stays empty.
      if (h != null) {
        // The start element must be open before the handler writes attributes, and attributes must
        // come before child content, so the element is closed only after both.
        res.writeStartElement(h.getElementName(), h.getNamespaceUri());
        h.writeAttributes(r, res, ctx);
        h.writeElement(r, res, ctx);
        res.writeEndElement();
      }
    } else {
      GraphContext r = g.getRealizer((LayoutEdge) ctx.getCurrentItem());
      EdgeElementHandler h = reg.findLayoutForOutput(r, ctx);
      if (h != null) {
        res.writeStartElement(h.getElementName(), h.getNamespaceUri());
        h.writeAttributes(r, res, ctx);
        h.writeElement(r, res, ctx);
        res.writeEndElement();
      }
    }
  }
}
