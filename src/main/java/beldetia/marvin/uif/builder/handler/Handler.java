package beldetia.marvin.uif.builder.handler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads one kind of element into a model object and writes the object back as an element.
 */
public interface Handler {

    String getTagName();

    /**
     * Writes the object as a new child element of the parent node.
     */
    void marshal(Object o, Node parent) throws MarshalException;

    Object unmarshal(Element el, UnmarshallingContext context) throws MarshalException;
}
