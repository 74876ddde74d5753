/*
 * Extends the flat graph source so output follows a FolderHelper hierarchy when the graph has one.
 * The public constructor lists the top-level nodes; getChildProvider then creates a nested
 * provider for each non-normal node, which lists that node's children and shares the same
 * FolderHelper. Edges that the hierarchy maps take their label and value from it instead of from
 * the edge. With no hierarchy every method falls back to the flat behaviour.
 */
package dalrarel.graphml.io;

import java.util.Iterator;

import dalrarel.data.output.GraphDataProvider;
import dalrarel.lib.graphml.core.output.GraphSource;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.view.hierarchy.FolderHelper;

/** Data provider for a hierarchy view.
 */
public class HierarchyDataProvider extends GraphDataProvider {

  protected FolderHelper hierarchy;
  private NodeWrapper hierarchyView;
  private boolean expandable = false;
  private boolean childView = false;

  public HierarchyDataProvider(FlowNetwork g) {
    super(g);
    hierarchy = FolderHelper.forGraph(g);
    // without a hierarchy, all nodes of the graph are used
    if (hierarchy != null) {
      // Asking for the children of null yields the top level, so nested nodes are left for the
      // child providers.
      hierarchyView = new NodeWrapper(hierarchy.childNodes((GraphNode)null));
    } else {
      hierarchyView = new NodeWrapper(g.nodes());
    }
  }

  private HierarchyDataProvider(FlowNetwork g,
                               GraphNode node,
                               FolderHelper hierarchy) {
    // Only getChildProvider calls this, and only when a hierarchy exists, so hierarchy is non-null
    // here.
    super(g);
    this.childView = true;
    this.hierarchy = hierarchy;
    hierarchyView = new NodeWrapper(hierarchy.childNodes(node));
    // Only a folder node's view lists edges; any other child view gets no edges.
    if (hierarchy.isFolderNode(node)) {
      expandable = true;
    }
  }

  public Iterator getEdgeIterator() {
    if (hierarchy == null) {
      return super.getEdgeIterator();
    } else if (childView && !expandable) {
      return EMPTY_ITERATOR;
    } else {
      return super.getEdgeIterator();
    }
  }

  public Iterator getNodeIterator() {
    if (hierarchy == null) {
      return super.getNodeIterator();
    } else if (hierarchyView != null) {
      return hierarchyView.iterator();
    } else {
      return super.getNodeIterator();
    }
  }

  public GraphSource getChildProvider(Object arg) {
    if (hierarchy == null) {
      return super.getChildProvider(arg);
    } else {
      GraphNode node = (GraphNode)arg;
      if (!hierarchy.isNormalNode(node)) {
        if (hierarchy.isFolderNode(node)) {
          // A folder's provider works on the folder's inner graph, so its edges come from that
          // graph; other non-normal nodes keep the current graph.
          FlowNetwork cg = hierarchy.getInnerGraph(node);
          return new HierarchyDataProvider(cg, node, hierarchy);
        } else {
          return new HierarchyDataProvider(graph, node, hierarchy);
        }
      } else {
        // Normal nodes have no children, which ends the nesting.
        return null;
      }
    }
  }

  public Object getLabel(Object o) {
    if (hierarchy == null) {
      return super.getLabel(o);
    } else {
      LayoutEdge e = (LayoutEdge)o;
      // Mapped edges take label and value from the hierarchy; getValue below follows the same
      // rule.
      if (hierarchy.isMappedEdge(e)) {
        return hierarchy.mappedLabel(e);
      } else {
        return super.getLabel(e);
      }
    }
  }

  public Object getValue(Object o) {
    if (hierarchy == null) {
      return super.getValue(o);
    } else {
      LayoutEdge e = (LayoutEdge)o;
      if (hierarchy.isMappedEdge(e)) {
        return hierarchy.mappedValue(e);
      } else {
        return super.getValue(e);
      }
    }
  }

}
