package beldetia.marvin.uif.builder.util;

import beldetia.marvin.uif.builder.ParserException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Attribute and child helpers for DOM elements.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    /**
     * @return the attribute, <code>null</code> when absent
     */
    public static String getAttribute(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    public static String getMandatoryAttribute(Element el, String name) throws ParserException {
        if (!el.hasAttribute(name)) {
            throw new ParserException("Element <" + el.getTagName()
                    + "> has no mandatory attribute \"" + name + "\"");
        }
        return el.getAttribute(name);
    }

    /**
     * @return the child elements in document order
     */
    public static List getElements(Element el) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * @return true only for the value "true" (any case)
     */
    public static boolean getBoolAttribute(Element el, String name) {
        return Boolean.parseBoolean(getAttribute(el, name));
    }

    /**
     * @return the value as a Boolean, <code>null</code> when absent
     */
    public static Boolean getBooleanAttribute(Element el, String name) {
        String value = getAttribute(el, name);
        return value == null ? null : Boolean.valueOf(value);
    }
}
