package beldetia.marvin.uif.action;

import javax.swing.JMenuItem;

/**
 * Actions that build their own components.
 */
public interface ComponentProvider {

    /**
     * An action that builds its own menu item (e.g. a submenu).
     */
    interface MenuItemProvider {
        JMenuItem getMenuItem();
    }
}
