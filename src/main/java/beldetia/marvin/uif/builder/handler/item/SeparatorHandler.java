/*
 * Converts Separator items to and from separator elements, carrying the common item attributes
 * plus an expansion flag. Marshal writes the flag only when it is set, and unmarshal reads a
 * missing or null value as false, so an ordinary separator round-trips without the attribute.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.util.DOMUtils;
import beldetia.marvin.uif.model.Separator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler of separator elements.
 *
 */
public class SeparatorHandler extends AbstractItemHandler {
    
    public static final String TAG_NAME                 = "separator";
    /**
     * Written by marshal only when true.
     */
    public static final String IS_EXPANSION_POINT_ATTRIBUTE  = "expansion";

    private static final Handler INSTANCE = new SeparatorHandler();

    public SeparatorHandler() {
        super(TAG_NAME);
    }
  
    public static Handler getInstance() {
        return INSTANCE;
    }
    
    public void marshal(Object o, Node parentEleme) throws MarshalException {
        Separator separator = (Separator) o;
        Element separatorEl = createInstance(parentEleme);
    
        // The common item attributes are written, and expansion when set.
        storeItemProperties(separator, separatorEl);
        if (separator.isExpansionPoint()) {
            separatorEl.setAttribute(IS_EXPANSION_POINT_ATTRIBUTE, "true");
        }
    }

    public Object unmarshal(Element el, UnmarshallingContext context)
                                                    throws MarshalException {

        Separator separator = new Separator(getID(el), isExpansion(el));
        // No resource bundle is passed to readItemProperties here, unlike the menu and popup
        // handlers, which use the context's bundle.
        readItemProperties(separator, el, null);
        return separator;
    }
    
    private static boolean isExpansion(Element el) {
        // Comparing with Boolean.TRUE makes a null result yield false rather than a
        // NullPointerException from unboxing.
        return Boolean.TRUE.equals(DOMUtils.getBooleanAttribute(el, 
            IS_EXPANSION_POINT_ATTRIBUTE));
    }
}
