package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Configures toolbar buttons: text and icon as the context shows them (the text stays when there
 * is no icon to show), the name as tooltip when the text is hidden, no mnemonic.
 */
public class ToolBarButtonConfigurer implements Configurer {
    private static final Configurer INSTANCE = new ToolBarButtonConfigurer();

    public static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(AbstractButton button, ActionProperties properties,
            ConfigurationContext context) {
        Icon icon = null;
        if (context.isShowIcons()) {
            icon = context.isLargeIcons() && properties.getLargeIcon() != null
                    ? properties.getLargeIcon() : properties.getSmallIcon();
        }
        boolean showText = context.isShowText() || icon == null;
        button.setIcon(icon);
        button.setText(showText ? properties.getName() : null);
        String tooltip = properties.getShortDescription();
        button.setToolTipText(tooltip != null ? tooltip : showText ? null : properties.getName());
        button.setFocusable(false);
        button.putClientProperty(MenuItemConfigurer.HELP_ID_PROPERTY, properties.getHelpID());
    }
}
