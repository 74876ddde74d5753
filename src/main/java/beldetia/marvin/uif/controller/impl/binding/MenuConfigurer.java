/*
 * Configures a menu exactly like a menu item and then clears its icon. A single shared instance
 * serves all menus.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;

/**
 * Configures menus: as menu items, without icon and accelerator.
 */
public class MenuConfigurer implements Configurer {
    private static final Configurer INSTANCE = new MenuConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(AbstractButton button, ActionProperties properties,
            ConfigurationContext context) {
        MenuItemConfigurer.getInstance().configure(button, properties, context);
        // The icon is cleared after the delegate call, because MenuItemConfigurer sets the small
        // icon whenever menu icons are shown.
        button.setIcon(null);
    }
}
