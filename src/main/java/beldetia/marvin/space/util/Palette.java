package beldetia.marvin.space.util;

import java.awt.Color;

/**
 * Maps values of a range onto colors running through a list of colors, evenly spaced. Colors
 * come as signed bytes for <code>glColor3bv</code> (127 is full intensity).
 */
public class Palette {
    private final float min, max;
    private final Color[] stops;

    public Palette(float min, float max, Color[] stops) {
        this.min = min;
        this.max = max;
        this.stops = stops;
    }

    /**
     * A named palette: "Rainbow", "Red to Blue", "Blue to Red" (the default for other names),
     * or "Grayscale".
     */
    public static Palette getPalette(String name, float min, float max) {
        Color[] c;
        if ("Rainbow".equalsIgnoreCase(name)) {
            c = new Color[] {Color.blue, Color.cyan, Color.green, Color.yellow, Color.red};
        } else if ("Red to Blue".equalsIgnoreCase(name)) {
            c = new Color[] {Color.red, Color.white, Color.blue};
        } else if ("Grayscale".equalsIgnoreCase(name)) {
            c = new Color[] {Color.darkGray, Color.white};
        } else {
            c = new Color[] {Color.blue, Color.white, Color.red};
        }
        return new Palette(min, max, c);
    }

    /** The color of a value; values outside the range get the end colors. */
    public Color getColor(float value) {
        float t = (max > min) ? (value - min) / (max - min) : 0;
        t = Math.max(0, Math.min(1, t)) * (stops.length - 1);
        int i = Math.min((int) t, stops.length - 2);
        float f = t - i;
        Color a = stops[i], b = stops[i + 1];
        return new Color(Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
                         Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
                         Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())));
    }

    public byte[] getByteColor(float value) {
        Color c = getColor(value);
        return new byte[] {(byte) (c.getRed() / 2), (byte) (c.getGreen() / 2), (byte) (c.getBlue() / 2)};
    }
}
