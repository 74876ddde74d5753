package beldetia.marvin.util.text;

import java.awt.Color;

/**
 * Color to <code>#rrggbb</code> text.
 */
public class ColorParser
{
	/**
	 * @throws IllegalArgumentException for a null color
	 */
	public static String toString(Color c)
	{
		if (c == null)
			throw new IllegalArgumentException("null color");
		String s = Integer.toHexString(c.getRGB() & 0xffffff);
		return "#000000".substring(0, 7-s.length()).concat(s);
	}
}
