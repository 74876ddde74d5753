package beldetia.marvin.uif.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An item holding an ordered list of items: a menu, a popup or a toolbar.
 */
public abstract class ItemGroup extends Item {
    private final List<Item> items = new ArrayList<Item>();

    protected ItemGroup(String id) {
        super(id);
    }

    public void add(Item item) {
        items.add(item);
    }

    public void add(int index, Item item) {
        items.add(index, item);
    }

    public boolean remove(Item item) {
        return items.remove(item);
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    /**
     * @return the first child with the id, <code>null</code> if there is none
     */
    public Item findItem(String id) {
        for (Item item : items) {
            if (id.equals(item.getID())) {
                return item;
            }
        }
        return null;
    }
}
