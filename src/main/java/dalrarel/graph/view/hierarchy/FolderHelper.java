package dalrarel.graph.view.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.view.GraphReaderContext;
import dalrarel.lib.layout.LayoutGraph;

/**
 * The nesting of a graph. A group node holds child nodes in its own graph; a folder node holds
 * them in an inner graph of its own. An edge between nodes of different graphs is kept in a
 * common graph between the folders it crosses, and remembers its real ends.
 */
public class FolderHelper {
  private final FlowNetwork root;
  private final Map parents = new HashMap();
  private final Map folders = new HashMap();
  private final Map folderOfInner = new HashMap();
  private final Map groups = new HashMap();
  private final Map mappedEdges = new HashMap();

  /** Makes a hierarchy for the root graph; forGraph finds it from then on. */
  public FolderHelper(FlowNetwork root) {
    this.root = root;
    root.setHierarchy(this);
  }

  /** The hierarchy the graph (root or inner graph) belongs to, or null. */
  public static FolderHelper forGraph(FlowNetwork g) {
    return (FolderHelper) g.getHierarchy();
  }

  public FlowNetwork getRootGraph() {
    return root;
  }

  public boolean isGroupNode(GraphNode n) {
    return groups.containsKey(n);
  }

  public boolean isFolderNode(GraphNode n) {
    return folders.containsKey(n);
  }

  public boolean isNormalNode(GraphNode n) {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /** Makes the node a folder with an empty inner graph (kept when it already is one). */
  public void markAsFolder(GraphNode n) {
    groups.remove(n);
    if (!folders.containsKey(n)) {
      FlowNetwork inner = n.getGraph() instanceof GraphReaderContext ? new GraphReaderContext() : new LayoutGraph();
      folders.put(n, inner);
      folderOfInner.put(inner, n);
      inner.setHierarchy(this);
    }
  }

  public void markAsGroup(GraphNode n) {
    if (!folders.containsKey(n)) {
      groups.put(n, Boolean.TRUE);
    }
  }

  public void convertToGroup(GraphNode n) {
    Object inner = folders.remove(n);
    if (inner != null) {
      folderOfInner.remove(inner);
    }
    markAsGroup(n);
  }

  public FlowNetwork getInnerGraph(GraphNode folder) {
    return (FlowNetwork) folders.get(folder);
  }

  /** Puts the nodes into the group. */
  public void groupNodes(NodeWrapper nodes, GraphNode group) {
    markAsGroup(group);
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      parents.put(it.next(), group);
    }
  }

  /** The group or folder holding the node, or null for a top-level node. */
  public GraphNode getParentNode(GraphNode n) {
    GraphNode p = (GraphNode) parents.get(n);
    return p != null ? p : (GraphNode) folderOfInner.get(n.getGraph());
  }

  private List ancestors(GraphNode n) {
    List l = new ArrayList();
    for (GraphNode p = getParentNode(n); p != null; p = getParentNode(p)) {
      l.add(p);
    }
    return l;
  }

  /** The innermost group or folder holding all the nodes, or null when that is the root. */
  public GraphNode getNearestCommonAncestor(NodeWrapper nodes) {
    List common = null;
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      List a = ancestors((GraphNode) it.next());
      if (common == null) common = a; else common.retainAll(a);
    }
    return common == null || common.isEmpty() ? null : (GraphNode) common.get(0);
  }

  /** The nodes directly inside the group or folder, or the top-level nodes for null. */
  public Iterator childNodes(GraphNode parent) {
    List l = new ArrayList();
    FlowNetwork g = parent == null ? root : isFolderNode(parent) ? getInnerGraph(parent) : parent.getGraph();
    for (Iterator it = g.nodeIterator(); it.hasNext();) {
      GraphNode n = (GraphNode) it.next();
      if (parent == null || isFolderNode(parent) ? parents.get(n) == null : parents.get(n) == parent) {
        l.add(n);
      }
    }
    return l.iterator();
  }

  /** Remembers the real ends of an edge that stands for a connection across levels. */
  public void registerEdge(LayoutEdge e, GraphNode source, GraphNode target) {
    mappedEdges.put(e, new GraphNode[]{source, target});
  }

  public boolean isMappedEdge(LayoutEdge e) {
    return mappedEdges.containsKey(e);
  }

  /** The real source of a mapped edge. */
  public Object mappedLabel(LayoutEdge e) {
    return ((GraphNode[]) mappedEdges.get(e))[0];
  }

  /** The real target of a mapped edge. */
  public Object mappedValue(LayoutEdge e) {
    return ((GraphNode[]) mappedEdges.get(e))[1];
  }
}
