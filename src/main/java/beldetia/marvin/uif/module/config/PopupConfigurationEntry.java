package beldetia.marvin.uif.module.config;

import beldetia.marvin.uif.model.ItemGroup;

/**
 * Configuration entry of a popup. A popup with a parent is also put into the parent group as a
 * submenu, at the parent's expansion point.
 */
public class PopupConfigurationEntry {
    private final ItemGroup popup;
    private final String parent;

    /**
     * @param parent path of the parent group, <code>null</code> for a popup of its own only
     */
    public PopupConfigurationEntry(ItemGroup popup, String parent) {
        this.popup = popup;
        this.parent = parent;
    }

    public ItemGroup getPopup() {
        return popup;
    }

    public String getParent() {
        return parent;
    }
}
