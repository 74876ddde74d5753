/*
 * Holds five immutable flags that the Configurer classes read when they set up buttons: menu icons
 * and mnemonics for menu items, and text, icons and large icon size for toolbar buttons. Equality
 * and hash both use all five flags, so two instances with the same settings are interchangeable as
 * map keys.
 */
package beldetia.marvin.uif.controller.impl.binding;

/**
 * How bound buttons show themselves: icons and mnemonics in menus, text and icons on toolbar
 * buttons, and large toolbar icons.
 */
public final class ConfigurationContext {
    private final boolean showMenuIcons;
    private final boolean showMnemonic;
    private final boolean showText;
    private final boolean showIcons;
    private final boolean largeIcons;

    /**
     * Menu icons, mnemonics, text and icons shown; small icons.
     */
    public ConfigurationContext() {
        this(true, true, true, true, false);
    }

    public ConfigurationContext(boolean showMenuIcons, boolean showMnemonic, boolean showText,
            boolean showIcons, boolean largeIcons) {
        this.showMenuIcons = showMenuIcons;
        this.showMnemonic = showMnemonic;
        this.showText = showText;
        this.showIcons = showIcons;
        this.largeIcons = largeIcons;
    }

    public boolean isShowMenuIcons() {
        return showMenuIcons;
    }

    public boolean isShowMnemonic() {
        return showMnemonic;
    }

    public boolean isShowText() {
        return showText;
    }

    public boolean isShowIcons() {
        return showIcons;
    }

    public boolean isLargeIcons() {
        return largeIcons;
    }

    @Override
    public boolean equals(Object o) {
        // Null and objects of other types are never equal.
        if (!(o instanceof ConfigurationContext)) {
            return false;
        }
        ConfigurationContext c = (ConfigurationContext) o;
        return showMenuIcons == c.showMenuIcons && showMnemonic == c.showMnemonic
                && showText == c.showText && showIcons == c.showIcons
                && largeIcons == c.largeIcons;
    }

    @Override
    public int hashCode() {
        // Each flag sets its own bit, so the 32 combinations get 32 distinct hashes; the default
        // (true, true, true, true, false) gives 1|2|4|8 = 15.
        return (showMenuIcons ? 1 : 0) | (showMnemonic ? 2 : 0) | (showText ? 4 : 0)
                | (showIcons ? 8 : 0) | (largeIcons ? 16 : 0);
    }
}
