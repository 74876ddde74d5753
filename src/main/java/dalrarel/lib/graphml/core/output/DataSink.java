package dalrarel.lib.graphml.core.output;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML document element by element; the calls chain.
 */
public class DataSink {
  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
  private final Document doc;
  private final String defaultNamespace;
  private Node current;

  public DataSink(Document doc, String defaultNamespace) {
    this.doc = doc;
    this.defaultNamespace = defaultNamespace;
    this.current = doc;
  }

  /** Starts a child element; a namespace other than the default one gets the prefix "y". */
  public DataSink writeStartElement(String name, String namespace) {
    Element e;
    if (namespace == null || namespace.equals(defaultNamespace)) {
      e = doc.createElementNS(defaultNamespace, name);
    } else {
      e = doc.createElementNS(namespace, "y:" + name);
    }
    if (current == doc) {
      e.setAttributeNS(XMLNS, "xmlns", defaultNamespace);
    }
    current.appendChild(e);
    current = e;
    return this;
  }

  public DataSink writeAttribute(String name, String value) {
    ((Element) current).setAttribute(name, value);
    return this;
  }

  /** Declares a namespace prefix on the current element. */
  public DataSink writeNamespace(String prefix, String namespace) {
    ((Element) current).setAttributeNS(XMLNS, "xmlns:" + prefix, namespace);
    return this;
  }

  public DataSink writeText(String text) {
    current.appendChild(doc.createTextNode(text));
    return this;
  }

  public DataSink writeEndElement() {
    current = current.getParentNode();
    return this;
  }

  /** Ends the element and drops it when it got no content and no attributes beyond the first. */
  public DataSink writeEndElementOrDrop() {
    Node done = current;
    current = current.getParentNode();
    if (!done.hasChildNodes() && done.getAttributes().getLength() <= 1) {
      current.removeChild(done);
    }
    return this;
  }

  /** Writes the document, indented, as UTF-8. */
  public void flush(OutputStream out) throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    t.transform(new DOMSource(doc), new StreamResult(out));
  }
}
