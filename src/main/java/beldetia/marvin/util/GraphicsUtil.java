package beldetia.marvin.util;

import java.awt.Font;

/**
 * Font helpers.
 */
public class GraphicsUtil {

    private GraphicsUtil() {
    }

    /** The family name of the font. */
    public static String getFontFamily(Font f) {
        return f.getFamily();
    }

    /** The size of the font in points, with fractions. */
    public static float getSizeFloat(Font f) {
        return f.getSize2D();
    }

    /** A font of the given family, style and fractional size. */
    public static Font newFont(String family, int style, float size) {
        return new Font(family, style, 1).deriveFont(style, size);
    }
}
