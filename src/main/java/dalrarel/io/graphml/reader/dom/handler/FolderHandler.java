package dalrarel.io.graphml.reader.dom.handler;

import dalrarel.xml.graphml.core.input.handler.XmlHandler;

/**
 * Called for each node element read, before its data and nested graph.
 */
public abstract class FolderHandler {
  public abstract void handleFolderType(XmlHandler producingHandler);
}
