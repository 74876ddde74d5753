/*
 * Converts toolbar elements to ToolBarGroup models and back. Both directions handle the common
 * item properties first, then the style attribute, then the children. Child elements go by tag to
 * the separator, expansion point, item and menu handlers registered in the constructor. The
 * position of each word in STYLES is the stored button style, matching the toolbar controller's
 * modes: 0 text, 1 icon, anything else both.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.ParserException;
import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.builder.util.DOMUtils;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.MenuGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler of toolbar elements. The style attribute ("text", "icon" or "both") gives the button
 * style; a menu inside a toolbar becomes a button that opens it.
 */
public class ToolBarHandler extends AbstractItemHandler {
    public static final String TAG_NAME = "toolbar";
    public static final String STYLE_ATTRIBUTE = "style";
    /**
     * Order matters, because the array index is what the group stores: "text" is 0, "icon" is 1
     * and "both" is 2.
     */
    private static final String[] STYLES = {"text", "icon", "both"};

    private static final Handler INSTANCE = new ToolBarHandler();

    public ToolBarHandler() {
        super(TAG_NAME);
        registerHandler(SeparatorHandler.TAG_NAME, SeparatorHandler.getInstance());
        registerHandler(ExpansionPointHandler.TAG_NAME, ExpansionPointHandler.getInstance());
        registerHandler(ItemHandler.TAG_NAME, ItemHandler.getInstance());
        registerHandler(MenuHandler.TAG_NAME, MenuHandler.getInstance());
    }

    public static Handler getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getResourcePrefix() {
        return TAG_NAME;
    }

    public void marshal(Object o, Node parent) throws MarshalException {
        ToolBarGroup group = (ToolBarGroup) o;
        Element el = createInstance(parent);
        storeItemProperties(group, el);
        int style = group.getButtonStyle();
        // Any style other than 0 or 1 is written as "both", so the index stays in range; for
        // example, style 5 writes STYLES[2].
        el.setAttribute(STYLE_ATTRIBUTE, STYLES[style == 0 || style == 1 ? style : 2]);
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            // The separator test comes first; a MenuGroup is written as a menu element, and every
            // other item as a plain item element.
            String tag = item.isSeparator() ? SeparatorHandler.TAG_NAME
                    : item instanceof MenuGroup ? MenuHandler.TAG_NAME
                    : ItemHandler.TAG_NAME;
            marshalChild(tag, item, el);
        }
    }

    public Object unmarshal(Element el, UnmarshallingContext context) throws MarshalException {
        ToolBarGroup group = new ToolBarGroup(getID(el));
        readItemProperties(group, el, context.getBundle());
        // An absent attribute leaves the group's button style as constructed. The lookup is exact
        // and case-sensitive, so "Text" or "large" fails with a parse error that names the
        // toolbar.
        String style = DOMUtils.getAttribute(el, STYLE_ATTRIBUTE);
        if (style != null) {
            int index = Arrays.asList(STYLES).indexOf(style);
            if (index < 0) {
                throw new MarshalException(new ParserException("Toolbar \"" + group.getID()
                        + "\": style must be text, icon or both, not \"" + style + "\""));
            }
            group.setButtonStyle(index);
        }
        // Children are read after the style, so a failing style stops the parse before any child
        // is built.
        unmarshalChilds(group, el, context);
        return group;
    }
}
