/*
 * Builds graph elements while GraphML is parsed, and maps nested graph content onto the target
 * graph's folder and group hierarchy. createGraph decides where a nested graph's content goes,
 * based on the node on the parse context's object stack. createNode attaches each new node to an
 * enclosing group node. createEdge redirects edges whose endpoints lie in different graphs to the
 * nearest visible folder level. When no folder helper exists for the graph, every method falls
 * back to the plain superclass behaviour.
 */
package dalrarel.graphml.io;

import dalrarel.graphml.support.GraphElementFactory;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.view.hierarchy.FolderHelper;

public class FolderAwareDataProvider extends GraphElementFactory
{
  /**
   * Obtained once for the constructor's graph; a null helper switches all three factory methods to
   * plain superclass behaviour.
   */
  protected FolderHelper folderHelper;

  public FolderAwareDataProvider(FlowNetwork graph)
  {
    super(graph);
    this.folderHelper = FolderHelper.forGraph(graph);
  }

  public Object createGraph(ParseContext ctx, String id, int edgeDefault)
  {
    if (this.folderHelper == null) {
      return super.createGraph(ctx, id, edgeDefault);
    }
    // An empty object stack means the top-level graph element is being read, so there is no
    // enclosing node to map it onto.
    if (ctx.getObjectStack().size() == 0) {
      return super.createGraph(ctx, id, edgeDefault);
    }

    Object current = ctx.getCurrentObject();
    if ((current instanceof GraphNode)) {
      GraphNode node = (GraphNode)current;
      // A folder node's nested content is read into the folder's own inner graph.
      if (this.folderHelper.isFolderNode(node))
        return this.folderHelper.getInnerGraph(node);
      // Any other node is turned into a group, and the node's own graph is returned, so its
      // children are created beside it and then attached to it by createNode.
      if (!this.folderHelper.isGroupNode(node))
      {
        this.folderHelper.convertToGroup(node);
      }
      return node.getGraph();
    }
    return super.createGraph(ctx, id, edgeDefault);
  }

  public Object createNode(ParseContext ctx, String id)
  {
    GraphNode node = (GraphNode)super.createNode(ctx, id);
    if (this.folderHelper == null) {
      return node;
    }
    // getParentObject is consulted only when the stack holds more than one entry.
    if (ctx.getObjectStack().size() > 1) {
      Object parent = ctx.getParentObject();
      if ((parent instanceof GraphNode)) {
        GraphNode parentNode = (GraphNode)parent;
        // Only a parent that is a group node receives the new node as a child; folder parents
        // trigger no grouping here.
        if (this.folderHelper.isGroupNode(parentNode)) {
          NodeWrapper nodes = new NodeWrapper(node);
          this.folderHelper.groupNodes(nodes, parentNode);
        }
      }
    }
    return node;
  }

  public Object createEdge(ParseContext ctx, String id, Object source, Object target, Object sourcePort, Object targetPort, boolean directed)
  {
    // Both endpoints are cast to GraphNode before any check; ports are used only on the superclass
    // paths.
    GraphNode sourceNode = (GraphNode)source;
    GraphNode targetNode = (GraphNode)target;
    if (this.folderHelper == null)
      return super.createEdge(ctx, id, source, target, sourcePort, targetPort, directed);
    if (sourceNode.getGraph() != targetNode.getGraph())
    {
      NodeWrapper nodes = new NodeWrapper();
      nodes.add(sourceNode);
      nodes.add(targetNode);
      // A null result means the endpoints share no ancestor node, which later selects the root
      // graph.
      GraphNode commonAncestor = this.folderHelper.getNearestCommonAncestor(nodes);
      // climb up to the common ancestor, remembering the outermost folder on the way
      GraphNode sourceAncestor = sourceNode;
      GraphNode sourceEnd = sourceNode;
      // Example: with source s in group G inside folder F at top level, and target t at top level,
      // the ancestor is null, so the source walk goes G then F, ending with sourceEnd F; the
      // target walk stops at once, giving an edge F to t.
      while (this.folderHelper.getParentNode(sourceAncestor) != commonAncestor) {
        sourceAncestor = this.folderHelper.getParentNode(sourceAncestor);
        if (this.folderHelper.isFolderNode(sourceAncestor))
          sourceEnd = sourceAncestor;
      }
      GraphNode targetAncestor = targetNode;
      GraphNode targetEnd = targetNode;
      while (this.folderHelper.getParentNode(targetAncestor) != commonAncestor) {
        targetAncestor = this.folderHelper.getParentNode(targetAncestor);
        if (this.folderHelper.isFolderNode(targetAncestor))
          targetEnd = targetAncestor;
      }
      // The edge lives in the graph just below the common ancestor, or in the root graph when
      // there is none.
      LayoutEdge edge = (commonAncestor == null ? this.folderHelper.getRootGraph() : sourceAncestor.getGraph()).createEdge(sourceEnd, targetEnd);
      // The helper is given the real endpoints together with the edge, which may connect their
      // folders instead.
      this.folderHelper.registerEdge(edge, sourceNode, targetNode);
      return edge;
    }

    return super.createEdge(ctx, id, source, target, sourcePort, targetPort, directed);
  }
}
