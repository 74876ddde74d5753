package dalrarel.xml.graphml.core.output;

import dalrarel.lib.graphml.core.output.DataContext;
import dalrarel.lib.graphml.core.output.DataSink;

/**
 * Adds attributes to each node element written.
 */
public abstract class ParserProcessor {
  public abstract void writeFolderType(DataContext ctx, DataSink res);
}
