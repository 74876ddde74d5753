/*
 * Writes a folder-type attribute for the current node on output, with the value "group" for group
 * nodes and "folder" for folder nodes.
 */
package dalrarel.graphml.io;

import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;
import dalrarel.xml.graphml.core.output.ParserProcessor;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.view.hierarchy.FolderHelper;

public class FolderTypeWriter extends ParserProcessor
{
  private FolderHelper folderHelper;

  public FolderTypeWriter(FolderHelper folderHelper)
  {
    this.folderHelper = folderHelper;
  }

  public void writeFolderType(DataContext ctx, DataSink res)
  {
    Object item = ctx.getCurrentItem();
    // The item is cast to GraphNode, so this must only run for node items; a node of neither kind
    // gets no attribute.
    if (this.folderHelper.isGroupNode((GraphNode)item)) {
      res.writeAttribute("yfiles.foldertype", "group");
    }
    if (this.folderHelper.isFolderNode((GraphNode)item))
      res.writeAttribute("yfiles.foldertype", "folder");
  }
}
