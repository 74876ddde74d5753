/*
 * Converts MenuGroup objects to and from menu elements, including nested submenus. The constructor
 * fills the child-handler table by tag name, and marshal picks for each child a tag matching one
 * of those registrations, so a child written here can be read back by the same instance. Unmarshal
 * builds the group from the id, then the common item attributes, then the children in document
 * order.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.MenuGroup;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler of menu elements.
 *
 */
public class MenuHandler extends AbstractItemHandler {

    public static final String TAG_NAME = "menu";
    
    private static final Handler INSTANCE = new MenuHandler();

    public MenuHandler() {
        super(TAG_NAME);
        
        registerHandler(SeparatorHandler.TAG_NAME, SeparatorHandler.getInstance());
        registerHandler("expansion-point", ExpansionPointHandler.getInstance());
        registerHandler("item", ItemHandler.getInstance());
        // Registering this instance under its own tag lets a menu element nested in a menu be read
        // and written by the same handler.
        registerHandler(TAG_NAME, this);
    }
  
    public static Handler getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getResourcePrefix() {
        return TAG_NAME;
    }
    
    public void marshal(Object o, Node parentElement) throws MarshalException {
        MenuGroup group = (MenuGroup) o;
        Element menuEl = createInstance(parentElement);
        
        storeItemProperties(group, menuEl);
        
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            // Separator is tested first, so an item that is both a separator and an expansion
            // point is written as a separator, whose handler then adds the expansion attribute.
            if (item.isSeparator()) {
                marshalChild(SeparatorHandler.TAG_NAME, item, menuEl);
            } else if (item.isExpansionPoint()) {
                marshalChild("expansion-point", item, menuEl);
            } else {
                if (group.getItem(i) instanceof MenuGroup) {     // submenu
                    marshalChild(TAG_NAME, item, menuEl);
                } else {
                    marshalChild("item", item, menuEl);
                }
            }
        }
        
    }

    public Object unmarshal(Element el, UnmarshallingContext context)
                                                    throws MarshalException {

        MenuGroup menuGroup = new MenuGroup(getID(el));
        readItemProperties(menuGroup, el, context.getBundle());
        unmarshalChilds(menuGroup, el, context);
        
        return menuGroup;
    }
}
