package beldetia.marvin.uif.builder.handler;

import beldetia.marvin.uif.builder.ParserException;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A handler with child handlers registered by tag name.
 */
public abstract class AbstractHandler implements Handler {
    private final String tagName;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();

    public AbstractHandler(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    protected void registerHandler(String tag, Handler handler) {
        handlers.put(tag, handler);
    }

    /**
     * Creates this handler's element and appends it to the parent node (a document or an
     * element).
     */
    protected Element createInstance(Node parent) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element el = doc.createElement(tagName);
        parent.appendChild(el);
        return el;
    }

    protected void marshalChild(String tag, Object o, Element parent) throws MarshalException {
        getHandler(tag, parent.getTagName()).marshal(o, parent);
    }

    protected Object unmarshalChild(Element el, UnmarshallingContext context)
            throws MarshalException {
        return getHandler(el.getTagName(), tagName).unmarshal(el, context);
    }

    private Handler getHandler(String tag, String parentTag) throws MarshalException {
        Handler handler = handlers.get(tag);
        if (handler == null) {
            throw new MarshalException(new ParserException(
                    "Element <" + tag + "> is not allowed in <" + parentTag + ">"));
        }
        return handler;
    }

    /**
     * @return the attribute, else the bundle's value of "prefix.id.attr" (or "id.attr" without a
     *         prefix), else <code>null</code>
     */
    protected String getProperty(Element el, ResourceBundle bundle, String id, String attr) {
        if (el.hasAttribute(attr)) {
            return el.getAttribute(attr);
        }
        if (bundle == null || id == null) {
            return null;
        }
        String prefix = getResourcePrefix();
        String key = (prefix != null ? prefix + "." : "") + id + "." + attr;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * @return the first part of this handler's bundle keys, <code>null</code> for none
     */
    protected String getResourcePrefix() {
        return null;
    }
}
