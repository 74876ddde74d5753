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

  public void read(GraphReaderContext paramGraphReaderContext, InputStream paramInputStream) throws IOException
  {
    // The input is gzip-decompressed before the normal GraphML parsing.
    super.read(paramGraphReaderContext, new GZIPInputStream(paramInputStream));
  }

  public void write(GraphReaderContext paramGraphReaderContext, OutputStream paramOutputStream) throws IOException
  {
    GZIPOutputStream localGZIPOutputStream = new GZIPOutputStream(paramOutputStream);
    super.write(paramGraphReaderContext, localGZIPOutputStream);
    // finish writes the gzip trailer without closing the caller's stream; omitting it leaves the
    // output truncated.
    localGZIPOutputStream.finish();
  }
}
