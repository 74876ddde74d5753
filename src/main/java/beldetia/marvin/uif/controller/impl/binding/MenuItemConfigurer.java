/*
 * A single shared instance sets a menu item's text, mnemonic, icon, tooltip, accelerator and help
 * id from an action face, following the context's menu settings.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Configures menu items: text, mnemonic, icon (if menu icons are shown), accelerator, help id.
 */
public class MenuItemConfigurer implements Configurer {
    /** Client property of the help id. */
    public static final String HELP_ID_PROPERTY = "HelpID";

    private static final Configurer INSTANCE = new MenuItemConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(AbstractButton button, ActionProperties properties,
            ConfigurationContext context) {
        button.setText(properties.getName());
        if (context.isShowMnemonic()) {
            button.setMnemonic(properties.getMnemonic());
            button.setDisplayedMnemonicIndex(properties.getDisplayedMnemonicIndex());
        } else {
            // The mnemonic is reset to 0 so that one set under an earlier context does not remain
            // after mnemonics are switched off.
            button.setMnemonic(0);
        }
        button.setIcon(context.isShowMenuIcons() ? properties.getSmallIcon() : null);
        button.setToolTipText(properties.getShortDescription());
        // JMenu is a JMenuItem subclass but is excluded here, since Swing's JMenu does not support
        // setAccelerator and throws an Error from it.
        if (button instanceof JMenuItem && !(button instanceof JMenu)) {
            ((JMenuItem) button).setAccelerator(properties.getAccelerator());
        }
        // The help id is stored as a client property under HelpID, the same key the toolbar
        // configurer uses.
        button.putClientProperty(HELP_ID_PROPERTY, properties.getHelpID());
    }
}
