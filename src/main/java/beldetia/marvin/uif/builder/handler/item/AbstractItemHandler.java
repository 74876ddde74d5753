/*
 * Holds the attribute handling shared by the item handlers: reading the mandatory id, turning
 * child elements into items of a group, and copying the visible flag and display properties
 * between an Item and its element. Subclasses call getID and readItemProperties when building an
 * item and storeItemProperties when writing one, so each attribute name here is used in both
 * directions.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.ParserException;
import beldetia.marvin.uif.builder.handler.AbstractHandler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.util.DOMUtils;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

/**
 * Abstract item handler.
 */
public abstract class AbstractItemHandler extends AbstractHandler {

    public static final String VISIBLE_ATTRIBUTE   = "visible";

    public static final String ID_ATTRIBUTE        = "id";
    public static final String ICON_ATTRIBUTE      = "icon";
    public static final String LABEL_ATTRIBUTE     = "name";
    public static final String HELP_ID_ATTRIBUTE   = "helpid";
    
    
    public AbstractItemHandler(String tagName) {
        super(tagName);
    }

    // returns the value of the id attribute
    protected String getID(Element el) throws MarshalException {
        // A missing id surfaces as a MarshalException wrapping the ParserException from
        // getMandatoryAttribute, so callers deal with a single exception type.
        try {
            return DOMUtils.getMandatoryAttribute(el, ID_ATTRIBUTE);
        } catch (ParserException ex) {
            throw new MarshalException(ex);
        }
    }
    
    // creates the childs of the container and adds them to the container
    protected void unmarshalChilds(ItemGroup o, Element el, UnmarshallingContext context) 
                                                        throws MarshalException {
                                                        
        // Each child element goes to the inherited unmarshalChild and is added in document order;
        // a result that is not an Item fails with a ClassCastException.
        for (Element childElement : (List<Element>) DOMUtils.getElements(el)) {
            o.add((Item) unmarshalChild(childElement, context));
        }
    }
    
    /**
     * The visible flag is changed only when the attribute is present, so an element without it
     * leaves the item's current value; display properties are read only for items that have them.
     */
    protected void readItemProperties(Item o, Element itemEl, ResourceBundle bundle) {
        // visible
        if (itemEl.hasAttribute(VISIBLE_ATTRIBUTE)) {
            o.setVisible(DOMUtils.getBoolAttribute(itemEl, VISIBLE_ATTRIBUTE));
        }

        // display properties
        if (o.getDisplayProperties() != null) {
            readDisplayProperties(o, itemEl, bundle);
        }
    }

    private void readDisplayProperties(Item o, Element el, ResourceBundle bundle) {
        if (o.getDisplayProperties() == null) {
            return;
        }
        
        // All three values are looked up with the item's id, which subclasses set when
        // constructing the item before this runs.
        String displayName  = getProperty(el, bundle, o.getID(), LABEL_ATTRIBUTE);
        String helpId       = getProperty(el, bundle, o.getID(), HELP_ID_ATTRIBUTE);
        String iconPath     = getProperty(el, bundle, o.getID(), ICON_ATTRIBUTE);
        
        o.getDisplayProperties().setDisplayName(displayName);
        o.getDisplayProperties().setIconPath(iconPath);
        o.getDisplayProperties().setHelpID(helpId);
    }
    
    protected void storeItemProperties(Item o, Element e) {
        // The id is always written, while visible is written only as false, matching
        // readItemProperties, which leaves the flag alone when the attribute is absent.
        e.setAttribute(ID_ATTRIBUTE, o.getID());

        // visible
        if (!o.isVisible()) {
            e.setAttribute(VISIBLE_ATTRIBUTE, "false");
        }
        
        if (o.getDisplayProperties() != null) {
            // Label, icon and help id are written. A null value produces no attribute.
            storeDisplayProperties(e, o.getDisplayProperties().getDisplayName(), 
                                o.getDisplayProperties().getIconPath());
            if (o.getDisplayProperties().getHelpID() != null) {
                e.setAttribute(HELP_ID_ATTRIBUTE, o.getDisplayProperties().getHelpID());
            }
        }
    }

    private void storeDisplayProperties(Element el, String label, String iconPath) {
        if (label != null) {
            el.setAttribute(LABEL_ATTRIBUTE, label);
        }
        
        if (iconPath != null) {
            el.setAttribute(ICON_ATTRIBUTE, iconPath);
        }
    }
}
