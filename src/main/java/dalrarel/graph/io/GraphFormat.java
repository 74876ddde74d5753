/*
 * An abstract file format whose subclasses read a graph from a stream or write one to a stream,
 * while the caller opens and closes the streams, as GraphExport does. canRead and canWrite tell
 * which direction a format supports.
 */
package dalrarel.graph.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dalrarel.graph.view.GraphReaderContext;

/**
 * A file format a graph is read from or written to.
 */
public abstract class GraphFormat {
  public abstract String getFormatName();

  public abstract String getDefaultExtension();

  public abstract boolean canRead();

  public abstract boolean canWrite();

  public abstract void read(GraphReaderContext graph, InputStream in) throws IOException;

  public abstract void write(GraphReaderContext graph, OutputStream out) throws IOException;
}
