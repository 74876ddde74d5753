package dalrarel.graphml.io;

import dalrarel.graphml.support.GraphElementFactory;
import dalrarel.lib.graphml.core.input.ParseContext;
import dalrarel.graph.base.FlowNetwork;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.base.LayoutEdge;
import dalrarel.graph.base.NodeWrapper;
import dalrarel.graph.view.hierarchy.FolderHelper;

/**
 * Maps nested GraphML graphs onto group and folder nodes when the graph has a folder helper.
 * Without a helper, every method defers to the base factory.
 */
public class FolderAwareDataProvider extends GraphElementFactory
{
  protected FolderHelper folderHelper;

  public FolderAwareDataProvider(FlowNetwork paramFlowNetwork)
  {
    super(paramFlowNetwork);
    this.folderHelper = FolderHelper.forGraph(paramFlowNetwork);
  }

  public Object createGraph(ParseContext paramParseContext, String paramString, int paramInt)
  {
    if (this.folderHelper == null) {
      return super.createGraph(paramParseContext, paramString, paramInt);
    }
    // An empty object stack means this is the top-level graph.
    if (paramParseContext.getObjectStack().size() == 0) {
      return super.createGraph(paramParseContext, paramString, paramInt);
    }

    Object localObject = paramParseContext.getCurrentObject();
    // A graph nested in a folder node goes into the folder's inner graph. A graph nested in any
    // other node turns that node into a group, and its elements land in the node's own graph.
    if ((localObject instanceof GraphNode)) {
      GraphNode localGraphNode = (GraphNode)localObject;
      if (this.folderHelper.isFolderNode(localGraphNode))
        return this.folderHelper.getInnerGraph(localGraphNode);
      if (!this.folderHelper.isGroupNode(localGraphNode))
      {
        this.folderHelper.convertToGroup(localGraphNode);
      }
      return localGraphNode.getGraph();
    }
    return super.createGraph(paramParseContext, paramString, paramInt);
  }

  public Object createNode(ParseContext paramParseContext, String paramString)
  {
    GraphNode localGraphNode = (GraphNode)super.createNode(paramParseContext, paramString);
    if (this.folderHelper == null) {
      return localGraphNode;
    }
    // More than one object on the stack means the node is nested. When the parent is a group node,
    // the new node becomes its child.
    if (paramParseContext.getObjectStack().size() > 1) {
      Object localObject = paramParseContext.getParentObject();
      if ((localObject instanceof GraphNode)) {
        GraphNode localGraphNode1 = (GraphNode)localObject;
        if (this.folderHelper.isGroupNode(localGraphNode1)) {
          NodeWrapper localNodeWrapper = new NodeWrapper(localGraphNode);
          this.folderHelper.groupNodes(localNodeWrapper, localGraphNode1);
        }
      }
    }
    return localGraphNode;
  }

  public Object createEdge(ParseContext paramParseContext, String paramString, Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, boolean paramBoolean)
  {
    GraphNode localGraphNode1 = (GraphNode)paramObject1;
    GraphNode localGraphNode2 = (GraphNode)paramObject2;
    if (this.folderHelper == null)
      return super.createEdge(paramParseContext, paramString, paramObject1, paramObject2, paramObject3, paramObject4, paramBoolean);
    if (localGraphNode1.getGraph() != localGraphNode2.getGraph())
    {
      NodeWrapper localNodeWrapper = new NodeWrapper();
      localNodeWrapper.add(localGraphNode1);
      localNodeWrapper.add(localGraphNode2);
      GraphNode localGraphNode3 = this.folderHelper.getNearestCommonAncestor(localNodeWrapper);
      // climb up to the common ancestor, remembering the outermost folder on the way
      GraphNode localGraphNode4 = localGraphNode1;
      GraphNode localGraphNode6 = localGraphNode1;
      while (this.folderHelper.getParentNode(localGraphNode4) != localGraphNode3) {
        localGraphNode4 = this.folderHelper.getParentNode(localGraphNode4);
        if (this.folderHelper.isFolderNode(localGraphNode4))
          localGraphNode6 = localGraphNode4;
      }
      GraphNode localGraphNode5 = localGraphNode2;
      GraphNode localGraphNode7 = localGraphNode2;
      while (this.folderHelper.getParentNode(localGraphNode5) != localGraphNode3) {
        localGraphNode5 = this.folderHelper.getParentNode(localGraphNode5);
        if (this.folderHelper.isFolderNode(localGraphNode5))
          localGraphNode7 = localGraphNode5;
      }
      // The edge is created in the graph of the ancestor just below the common ancestor, or in the
      // root graph when there is none. Its ends are the outermost folders crossed, or the original
      // endpoints when no folder was crossed.
      LayoutEdge localLayoutEdge = (localGraphNode3 == null ? this.folderHelper.getRootGraph() : localGraphNode4.getGraph()).createEdge(localGraphNode6, localGraphNode7);
      // Associates the created edge with the original endpoints.
      this.folderHelper.registerEdge(localLayoutEdge, localGraphNode1, localGraphNode2);
      return localLayoutEdge;
    }

    return super.createEdge(paramParseContext, paramString, paramObject1, paramObject2, paramObject3, paramObject4, paramBoolean);
  }
}
