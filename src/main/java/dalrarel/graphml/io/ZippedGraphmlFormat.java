/*
 * Reads and writes GraphML through gzip compression under the graphmlz extension, delegating the
 * actual GraphML handling to the superclass.
 */
package dalrarel.graphml.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import dalrarel.graph.view.GraphReaderContext;

public class ZippedGraphmlFormat extends GraphmlReader
{
  public String getFormatName()
  {
    return "Zipped GraphML file";
  }

  public String getDefaultExtension()
  {
    return "graphmlz";
  }

  public void read(GraphReaderContext graph, InputStream in) throws IOException
  {
    // The GZIPInputStream constructor reads the gzip header at once and throws IOException if the
    // input is not gzip data.
    super.read(graph, new GZIPInputStream(in));
  }

  public void write(GraphReaderContext graph, OutputStream out) throws IOException
  {
    GZIPOutputStream zipOut = new GZIPOutputStream(out);
    super.write(graph, zipOut);
    // finish flushes the compressed data and trailer without closing out, so the caller still owns
    // and closes the stream.
    zipOut.finish();
  }
}
