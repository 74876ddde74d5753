package dalrarel.data.output;

import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataPrinter;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;

/**
 * Base class for implementing the {@link DataPrinter} interface.
 */
public abstract class AbstractDataPrinter implements DataPrinter {

  public void printKeyAttributes(DataContext ctx, DataSink res) {
  }

  public void printKeyOutput(DataContext ctx, DataSink res) {
  }

  public void printDataAttributes(DataContext ctx, DataSink res) {
  }

  /**
   * Resolves the owning graph first: a FlowNetwork item is its own graph, nodes and edges take the
   * context's current graph, and any other item gets null.
   */
  public void printDataOutput(DataContext ctx, DataSink res) {
    Object gItem = ctx.getCurrentItem();
    FlowNetwork g = null;
    if (gItem instanceof FlowNetwork) {
      g = (FlowNetwork)gItem;
    } else if ((gItem instanceof GraphNode) || (gItem instanceof LayoutEdge)) {
      // This cast requires the context's current graph to be a FlowNetwork; any other type throws
      // ClassCastException.
      g = (FlowNetwork)ctx.getCurrentGraph();
    }

    printDataOutput(ctx,g,gItem,res);
  }


  /**
   * Prints the data of the given item; g is the graph it belongs to, or null.
   */
  public abstract void printDataOutput(DataContext ctx, FlowNetwork g, Object gItem, DataSink res);

}
