/*
 * Reads and writes a single item element as a model Item. unmarshal builds the item from the
 * element's id and reads its common properties with the context's bundle. marshal creates the
 * element under the parent and stores the item's properties into it. The shared instance serves as
 * a child handler for containers such as the toolbar handler.
 */
package beldetia.marvin.uif.builder.handler.item;

import beldetia.marvin.uif.builder.handler.Handler;
import beldetia.marvin.uif.builder.handler.MarshalException;
import beldetia.marvin.uif.builder.handler.UnmarshallingContext;
import beldetia.marvin.uif.model.Item;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler of item elements: one action, named by the item id.
 */
public class ItemHandler extends AbstractItemHandler {
    public static final String TAG_NAME = "item";

    private static final Handler INSTANCE = new ItemHandler();

    public ItemHandler() {
        this(TAG_NAME);
    }

    /**
     * Lets a subclass reuse the same item reading and writing under another tag name.
     */
    protected ItemHandler(String tagName) {
        super(tagName);
    }

    public static Handler getInstance() {
        return INSTANCE;
    }

    public void marshal(Object o, Node parent) throws MarshalException {
        storeItemProperties((Item) o, createInstance(parent));
    }

    public Object unmarshal(Element el, UnmarshallingContext context) throws MarshalException {
        Item item = new Item(getID(el));
        readItemProperties(item, el, context.getBundle());
        return item;
    }
}
