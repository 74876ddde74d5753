/*
 * Converts item groups to and from popup elements, reading each popup into a DefaultItemGroup. The
 * handler table holds separators, expansion points, items and menus, and marshal picks each
 * child's tag from those same registrations. Unlike MenuHandler, popup is not registered as a
 * child tag, so nesting goes through menu elements.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.MenuGroup;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler of all popup elements.
 */
public class PopupHandler extends AbstractItemHandler {

    public static final String TAG_NAME = "popup";

    private static final Handler INSTANCE = new PopupHandler();

    public PopupHandler() {
        super(TAG_NAME);
        
        registerHandler(SeparatorHandler.TAG_NAME, SeparatorHandler.getInstance());
        registerHandler("expansion-point", ExpansionPointHandler.getInstance());
        registerHandler("item", ItemHandler.getInstance());
        registerHandler(MenuHandler.TAG_NAME, MenuHandler.getInstance());
    }

    public static Handler getInstance() {
        return INSTANCE;
    }

    /**
     * Any ItemGroup is accepted, not only DefaultItemGroup; only its MenuGroup children become
     * menu elements.
     */
    public void marshal(Object o, Node parentElem) throws MarshalException {
        ItemGroup group = (ItemGroup) o;
        Element parent = createInstance(parentElem);
        
        storeItemProperties(group, parent);
        
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            if (item.isSeparator()) {
                marshalChild(SeparatorHandler.TAG_NAME, item, parent);
            } else if (item.isExpansionPoint()) {
                marshalChild("expansion-point", item, parent);
            } else {
                if (group.getItem(i) instanceof MenuGroup) {     // submenu
                    marshalChild(MenuHandler.TAG_NAME, item, parent);
                } else {
                    marshalChild("item", item, parent);
                }
            }
        }
        
    }

    public Object unmarshal(Element el, UnmarshallingContext context) throws MarshalException {
        // Properties are read after the group exists so the id is available to readItemProperties,
        // and children are added last in document order.
        ItemGroup popupGroup = new DefaultItemGroup(getID(el));
        readItemProperties(popupGroup, el, context.getBundle());
        unmarshalChilds(popupGroup, el, context);
        return popupGroup;
    }
    
}
