/*
 * Applies the yfiles.foldertype attribute of the element being read: a value of folder or group,
 * in any letter case, marks the handler's current object as a folder or group through the
 * FolderHelper given at construction. Otherwise nothing changes.
 */
package dalrarel.graphml.io;

import org.w3c.dom.Node;

import dalrarel.io.graphml.reader.dom.handler.FolderHandler;
import dalrarel.xml.graphml.core.input.handler.XmlHandler;
import dalrarel.graph.base.GraphNode;
import dalrarel.graph.view.hierarchy.FolderHelper;

public class FolderTypeHandler extends FolderHandler {
   private FolderHelper folderHost;

   public FolderTypeHandler(FolderHelper folderHost) {
      this.folderHost = folderHost;
   }

   public void handleFolderType(XmlHandler producingHandler) {
      String foldertype;
      Node ft = producingHandler.getAttributes().getNamedItem("yfiles.foldertype");

      if (ft == null)
         return;

      foldertype = ft.getNodeValue().toString();
      if (foldertype == null)
         return;

      // The cast requires the current object to be a GraphNode.
      GraphNode node = (GraphNode) producingHandler.getCurrentObject();

      if ("folder".equals(foldertype.toLowerCase()))
         folderHost.markAsFolder(node);
      else if ("group".equals(foldertype.toLowerCase()))
         folderHost.markAsGroup(node);
   }
}
