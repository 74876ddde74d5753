package dalrarel.xml.graphml.core.input.handler;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import dalrarel.lib.graphml.core.input.ParseContext;

/**
 * The parse context as it stands at one element of the document.
 */
public class XmlHandler extends ParseContext {
  private Element currentElement;

  public void setCurrentElement(Element e) {
    currentElement = e;
  }

  /** Attributes of the element being read. */
  public NamedNodeMap getAttributes() {
    return currentElement.getAttributes();
  }
}
