package beldetia.marvin.uif.action.support;

/**
 * Reads mnemonic marks in display names: an '&amp;' marks the next character as the mnemonic,
 * and "&amp;&amp;" stands for a literal '&amp;'.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Sets the name, mnemonic and mnemonic index of the properties from the display name.
     */
    public static void configure(DefaultActionProperties properties, String displayName) {
        StringBuilder name = new StringBuilder();
        int mnemonic = 0;
        int index = -1;
        for (int i = 0; i < displayName.length(); i++) {
            char c = displayName.charAt(i);
            if (c == '&' && i + 1 < displayName.length()) {
                char next = displayName.charAt(++i);
                if (next != '&' && index < 0) {
                    index = name.length();
                    mnemonic = Character.toUpperCase(next);
                }
                name.append(next);
            } else {
                name.append(c);
            }
        }
        properties.setName(name.toString());
        properties.setMnemonic(mnemonic);
        properties.setDisplayedMnemonicIndex(index);
    }
}
