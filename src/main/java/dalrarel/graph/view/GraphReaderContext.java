package dalrarel.graph.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.lib.layout.LayoutGraph;

/**
 * A graph that is shown: each node and edge has a realizer, and the graph keeps its views, one of
 * them current.
 */
public class GraphReaderContext extends LayoutGraph {
  private final Map realizers = new HashMap();
  private final List views = new ArrayList();
  private ExportablePage currentView;

  public void setRealizer(GraphNode n, NodeRealizer r) {
    realizers.put(n, r);
  }

  public void setRealizer(LayoutEdge e, GraphContext r) {
    realizers.put(e, r);
  }

  /** The node's realizer; a node without one gets a default realizer. */
  public NodeRealizer getRealizer(GraphNode n) {
    NodeRealizer r = (NodeRealizer) realizers.get(n);
    if (r == null) {
      r = new NodeRealizer();
      realizers.put(n, r);
    }
    return r;
  }

  public GraphContext getRealizer(LayoutEdge e) {
    GraphContext r = (GraphContext) realizers.get(e);
    if (r == null) {
      r = new GraphContext();
      realizers.put(e, r);
    }
    return r;
  }

  /** Registers the view (once) and makes it the current one. */
  public void setCurrentView(ExportablePage view) {
    if (view != null && !views.contains(view)) {
      views.add(view);
    }
    currentView = view;
  }

  public ExportablePage getCurrentView() {
    return currentView;
  }

  public void removeView(ExportablePage view) {
    views.remove(view);
    if (currentView == view) {
      currentView = views.isEmpty() ? null : (ExportablePage) views.get(views.size() - 1);
    }
  }
}
