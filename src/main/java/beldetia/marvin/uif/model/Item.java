package beldetia.marvin.uif.model;

/**
 * An entry of a menu, popup or toolbar. A plain item stands for the action registered under its
 * id; its display properties override what the action shows.
 */
public class Item {
    private final String id;
    private final DisplayProperties displayProperties;
    private boolean visible = true;

    public Item(String id) {
        this(id, new DisplayProperties());
    }

    /**
     * @param displayProperties <code>null</code> for an item that shows nothing of its own
     */
    protected Item(String id, DisplayProperties displayProperties) {
        this.id = id;
        this.displayProperties = displayProperties;
    }

    public String getID() {
        return id;
    }

    public boolean isVisible() {
        return displayProperties != null ? displayProperties.isVisible() : visible;
    }

    public void setVisible(boolean visible) {
        if (displayProperties != null) {
            displayProperties.setVisible(visible);
        } else {
            this.visible = visible;
        }
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    public boolean isSeparator() {
        return false;
    }

    public boolean isExpansionPoint() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
