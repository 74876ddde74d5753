/*
 * Parses a uif XML document into a Configuration. Each child of the root is either an action
 * element or another entry. An action element is turned into a registered action with its faces at
 * once and is also kept as the raw element. Any other entry is given by the RootHandler to the
 * handler registered for its tag. Errors from handlers arrive as MarshalException and are turned
 * back into the ParserException they carry. The resource and stream overloads end in the same
 * three-argument parse, and the registry passed in is the one the returned Configuration exposes.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionRegistry;
import beldetia.marvin.uif.builder.handler.AbstractHandler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.handler.config.PopupEntryHandler;
import beldetia.marvin.uif.builder.handler.config.RemoveEntryHandler;
import beldetia.marvin.uif.builder.handler.config.ToolBarEntryHandler;
import beldetia.marvin.uif.builder.handler.item.ItemHandler;
import beldetia.marvin.uif.builder.handler.item.MenuHandler;
import beldetia.marvin.uif.builder.util.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads a uif configuration: a <code>&lt;uif&gt;</code> root holding, in any order,
 * <ul>
 * <li><code>&lt;action id [class name icon tooltip accelerator helpid]&gt;</code>, each with
 * optional <code>&lt;face id ...&gt;</code> children: the action is made by its no-argument
 * constructor and registered under the id (without a class, the action the registry already has
 * under the id is meant); name is its name pattern, which may hold <code>${key}</code>
 * references to the action's values; its other values are those the action has when read;</li>
 * <li><code>&lt;menu&gt;</code>: a menu of the menu bar; <code>&lt;item&gt;</code>: an action
 * that makes its own menu of the menu bar;</li>
 * <li><code>&lt;popup id [parent]&gt;</code>, <code>&lt;toolbar&gt;</code> and
 * <code>&lt;remove path&gt;</code> configuration entries.</li>
 * </ul>
 */
public class ConfigurationParser {
    public static final String ROOT_TAG = "uif";
    public static final String ACTION_TAG = "action";
    public static final String FACE_TAG = "face";

    private ConfigurationParser() {
    }

    /**
     * Reads a class path resource.
     */
    public static Configuration parse(String resource, ResourceBundle bundle,
            DefaultActionRegistry registry) throws ParserException {
        // Resolved through this class's class loader. The stream is closed by try-with-resources
        // whether parsing succeeds or not, and a ParserException from the inner parse passes
        // through untouched.
        URL url = ConfigurationParser.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new ParserException("No uif configuration resource " + resource);
        }
        try (InputStream in = url.openStream()) {
            return parse(in, bundle, registry);
        } catch (IOException ex) {
            throw new ParserException("Cannot read " + resource + ": " + ex.getMessage(), ex);
        }
    }

    public static Configuration parse(InputStream in, ResourceBundle bundle)
            throws ParserException {
        // A fresh empty registry, so every action element read this way needs a class attribute.
        return parse(in, bundle, new DefaultActionRegistry());
    }

    /**
     * @param bundle names items without a name attribute, may be <code>null</code>
     * @param registry the registry the actions go to, with the actions made elsewhere
     */
    public static Configuration parse(InputStream in, ResourceBundle bundle,
            DefaultActionRegistry registry) throws ParserException {
        Document doc;
        try {
            // Any XML or I/O problem becomes a ParserException that keeps the original as its
            // cause.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            throw new ParserException("Bad uif configuration: " + ex.getMessage(), ex);
        }
        Element root = doc.getDocumentElement();
        if (!ROOT_TAG.equals(root.getTagName())) {
            throw new ParserException("The root element must be <" + ROOT_TAG + ">, not <"
                    + root.getTagName() + ">");
        }
        Configuration config = new Configuration(registry);
        UnmarshallingContext context = new UnmarshallingContext(bundle);
        RootHandler handler = new RootHandler();
        // Elements are handled one by one in document order, so an action is registered before the
        // entries that follow it are read.
        for (Element el : (List<Element>) DOMUtils.getElements(root)) {
            if (ACTION_TAG.equals(el.getTagName())) {
                readAction(el, config.getRegistry());
                // The element itself is kept as the entry, so that Configuration.write can copy it
                // back verbatim.
                config.addEntry(el);
            } else {
                try {
                    config.addEntry(handler.read(el, context));
                } catch (MarshalException ex) {
                    throw unwrap(ex);
                }
            }
        }
        return config;
    }

    static ParserException unwrap(MarshalException ex) {
        // Returning the carried ParserException keeps its own message instead of wrapping it a
        // second time.
        if (ex.getCause() instanceof ParserException) {
            return (ParserException) ex.getCause();
        }
        return new ParserException(ex.getMessage(), ex);
    }

    private static void readAction(Element el, DefaultActionRegistry registry)
            throws ParserException {
        String id = DOMUtils.getMandatoryAttribute(el, "id");
        String className = DOMUtils.getAttribute(el, "class");
        // The registered action is looked up first. With a class attribute it is replaced by a new
        // instance; without one it must already exist.
        Action action = registry.getAction(id);
        if (className != null) {
            try {
                action = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                // When the constructor throws, the InvocationTargetException's cause is reported.
                // A ClassCastException for a class that is not an Action has no cause and is
                // reported itself.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                throw new ParserException("Cannot make action \"" + id + "\" of class "
                        + className + ": " + cause, cause);
            }
            registry.putAction(id, action);
        } else if (action == null) {
            throw new ParserException("Action \"" + id + "\" has no class and is not registered");
        }
        // without face attributes the action's own values make its face
        ActionProperties face = new ActionAdapter(action);
        // The id and, when present, the class attribute are counted; any further attribute means
        // face attributes. For example, id, class and tooltip give 3 > 2, so a default face is
        // read and registered. With only id and class none is registered, and the registry later
        // falls back to an adapter over the action.
        if (el.getAttributes().getLength() > (className != null ? 2 : 1)) {
            face = readFace(el, face);
            registry.putActionFace(id, null, face);
        }
        // Each named face starts from the default face when one was read, else from the action's
        // values at this moment, so action-level attributes are inherited by every face child.
        for (Element faceEl : (List<Element>) DOMUtils.getElements(el)) {
            if (!FACE_TAG.equals(faceEl.getTagName())) {
                throw new ParserException("Element <" + faceEl.getTagName()
                        + "> is not allowed in <" + ACTION_TAG + ">");
            }
            registry.putActionFace(id, DOMUtils.getMandatoryAttribute(faceEl, "id"),
                    readFace(faceEl, face));
        }
    }

    private static DefaultActionProperties readFace(Element el,
            ActionProperties base) throws ParserException {
        // The copy constructor snapshots the base. Each attribute present then overrides one
        // value, and absent attributes keep the base's values.
        DefaultActionProperties face = new DefaultActionProperties(base);
        String name = DOMUtils.getAttribute(el, "name");
        if (name != null) {
            // The name attribute becomes the name pattern; the name itself is left as copied.
            face.setNamePattern(name);
        }
        String icon = DOMUtils.getAttribute(el, "icon");
        if (icon != null) {
            URL url = ConfigurationParser.class.getClassLoader().getResource(icon);
            if (url == null) {
                throw new ParserException("No icon resource " + icon);
            }
            face.setSmallIcon(new ImageIcon(url));
        }
        String tooltip = DOMUtils.getAttribute(el, "tooltip");
        if (tooltip != null) {
            face.setShortDescription(tooltip);
        }
        String accelerator = DOMUtils.getAttribute(el, "accelerator");
        if (accelerator != null) {
            // KeyStroke.getKeyStroke(String) returns null for text it cannot parse, and that case
            // is reported here.
            KeyStroke stroke = KeyStroke.getKeyStroke(accelerator);
            if (stroke == null) {
                throw new ParserException("Bad accelerator \"" + accelerator + "\"");
            }
            face.setAccelerator(stroke);
        }
        String helpID = DOMUtils.getAttribute(el, "helpid");
        if (helpID != null) {
            face.setHelpID(helpID);
        }
        return face;
    }

    /**
     * Reads and writes the entries under the root element.
     */
    static class RootHandler extends AbstractHandler {
        /**
         * Registers the five kinds of entries allowed directly under the root; any other tag fails
         * in AbstractHandler with an error naming the tag.
         */
        RootHandler() {
            super(ROOT_TAG);
            registerHandler(MenuHandler.TAG_NAME, MenuHandler.getInstance());
            registerHandler(ItemHandler.TAG_NAME, ItemHandler.getInstance());
            registerHandler(PopupEntryHandler.TAG_NAME, PopupEntryHandler.getInstance());
            registerHandler(ToolBarEntryHandler.TAG_NAME, ToolBarEntryHandler.getInstance());
            registerHandler(RemoveEntryHandler.TAG_NAME, RemoveEntryHandler.getInstance());
        }

        Object read(Element el, UnmarshallingContext context) throws MarshalException {
            return unmarshalChild(el, context);
        }

        void write(String tag, Object entry, Element root) throws MarshalException {
            marshalChild(tag, entry, root);
        }

        /**
         * The root element itself is created by parse and write, never by this handler, so both
         * whole-element operations are unsupported and only the child read and write are used.
         */
        public void marshal(Object o, org.w3c.dom.Node parent) {
            throw new UnsupportedOperationException();
        }

        public Object unmarshal(Element el, UnmarshallingContext context) {
            throw new UnsupportedOperationException();
        }
    }
}
