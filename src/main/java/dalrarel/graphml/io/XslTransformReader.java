/*
 * Reads a graph from XML that is first converted with an XSL stylesheet. read transforms the input
 * stream into a DOM document using the configured stylesheet, then passes its document element to
 * the GraphmlReader delegate. Both the delegate and the stylesheet must be set before reading, and
 * writing always throws. Transformer errors are rethrown as IOException carrying only the message
 * text.
 */
package dalrarel.graphml.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import dalrarel.graph.io.GraphFormat;
import dalrarel.graph.view.GraphReaderContext;

public class XslTransformReader extends GraphFormat
{
  private GraphmlReader readerDelegate;
  private Source xslSource;

  public XslTransformReader()
  {
  }

  public XslTransformReader(GraphmlReader delegate)
  {
    setReaderDelegate(delegate);
  }

  public String getFormatName()
  {
    return "XML + XSL";
  }

  public String getDefaultExtension()
  {
    // No file extension is associated with this format.
    return "";
  }

  public boolean canRead()
  {
    return true;
  }

  public boolean canWrite()
  {
    return false;
  }

  public void setXslSource(Source xslSource)
  {
    this.xslSource = xslSource;
  }

  public Source getXslSource()
  {
    return this.xslSource;
  }

  public void setReaderDelegate(GraphmlReader delegate)
  {
    this.readerDelegate = delegate;
  }

  public GraphFormat getReaderDelegate()
  {
    return this.readerDelegate;
  }

  public void write(GraphReaderContext graph, OutputStream out) throws IOException
  {
    throw new UnsupportedOperationException("Write not supported");
  }

  public void read(GraphReaderContext graph, InputStream in) throws IOException
  {
    // Both preconditions are checked before any input is consumed.
    if (this.readerDelegate == null) throw new IllegalStateException("No reader delegate set.");
    if (this.xslSource == null) throw new IllegalStateException("No XSL source set.");
    try
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      // The attribute is set only where the factory supports it; a factory that rejects it throws
      // IllegalArgumentException, which is swallowed so the transform still runs.
      try {
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      } catch (IllegalArgumentException ex) {
        // the processor does not support restricting external DTD access
      }
      // A new factory and transformer are made on every call, so no transformer state carries over
      // between reads.
      Transformer transformer = factory.newTransformer(this.xslSource);
      StreamSource source = new StreamSource(in);
      // A DOMResult created without a node makes the transformer build a new Document, which
      // justifies the cast below.
      DOMResult result = new DOMResult();
      transformer.transform(source, result);
      this.readerDelegate.read(graph, ((Document)result.getNode()).getDocumentElement());
    }
    catch (TransformerConfigurationException ex)
    {
      // Only the message is carried into the IOException; the original exception is not attached
      // as its cause.
      throw new IOException("TransformerConfigurationException:" + ex.getMessage());
    } catch (TransformerException ex) {
      throw new IOException("TransformerException:" + ex.getMessage());
    }
  }
}
