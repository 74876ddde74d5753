package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * MFont object is a simple wrapper for java.awt.font.
 * Its main advantage is that its fontface can be converted into/from
 * a string easily.
 *
 * <p><b><a href="See_Also">See Also: </a></b>
 * <b>MolVector Design</b>
 */
public class MFont implements Serializable, Cloneable {
	private static final long serialVersionUID = -7769715209509613515L;
	/**
	 * this hash maps lower-case family names to the font face names to use.
	 * Needed in {@link #getAWTFont()}
	 */
	private static final Properties FONT_FAMILY_HASH = new Properties();

	/**
	 * Keys are upper case because the parser upper-cases the style word before lookup.
	 * "BOLDITALIC" is the only combined key, and it matches what getString writes.
	 */
	private static final HashMap STYLE_HASH;

	/**
	 * plain font style */
	public static final int PLAIN = 0;

	/**
	 * bold font style */
	public static final int BOLD = 1;

	/**
	 * italic font style */
	public static final int ITALIC = 2;

	static {
		String javaVersion = System.getProperty("java.version");
		String osName = System.getProperty("os.name");
		boolean isBuggedJava = System.getProperty("java.vendor").equals("Netscape Communications Corporation");
		isBuggedJava = javaVersion.startsWith("1.0") ||
						(isBuggedJava && 
						 (javaVersion.equals("1.1.2") ||
						  (javaVersion.equals("1.1.5") && osName.equals("Mac OS"))
						 )
						);
		// The key must be lower case because getAWTFont looks up the lower-cased family name.
		if (isBuggedJava) {
			// On these old runtimes Sans Serif is replaced by Helvetica.
			FONT_FAMILY_HASH.put("sansserif", "Helvetica");
		}

		HashMap tmp = new HashMap();
		// An empty style word, as in "Arial--12", parses as PLAIN.
		tmp.put("", new Integer(PLAIN)); // for convenience
		tmp.put("PLAIN", new Integer(PLAIN));
		tmp.put("BOLD", new Integer(BOLD));
		tmp.put("ITALIC", new Integer(ITALIC));
		tmp.put("BOLDITALIC", new Integer(BOLD | ITALIC));
		STYLE_HASH = tmp;
	}

	/**
	 * All fields are transient; writeObject stores family, style and size explicitly. awtFont is a
	 * cache that is built lazily and never serialized.
	 */
	private transient String theFamily;
	private transient short theStyle;
	private transient double theSize;
	private transient Font awtFont;


	/**
	 * Recommended constructor in use.
	 * awtfont is built on demand.
	 *
	 * @param family font family
	 * @param style font style, see constant fields above
	 * @param sizeDouble the font size
	 */
	public MFont(String family, int style, double sizeDouble)
	{
		theFamily = family;
		theStyle = (short)style;
		theSize = sizeDouble;
		awtFont = null;
	}
	
	/**
	 * Parses a font definition String, of the form <i>family</i>-<i>style</i>-<i>size</i>.
	 *
	 * @param str a classic font string
	 */
	public MFont(String str) throws IllegalArgumentException
	{
		String fam = null;
		int hyphPos = -1;
		int style = 0;
		// Finds the first hyphen whose text up to the next hyphen is a known style word, compared
		// case-insensitively. Earlier hyphens stay in the family name. Example:
		// "Sans-Serif-bold-12" skips "SERIF" and yields family "Sans-Serif", BOLD, size 12.0.
		hyphLoop: for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '-') {
				int j = str.indexOf('-', i + 1);
				if (j > i) {
					String sstr = str.substring(i + 1, j).toUpperCase();
					Object osty = STYLE_HASH.get(sstr);
					if (osty != null) {
						fam = str.substring(0, i).trim();
						hyphPos = j + 1;
						style = (osty != null) ? ((Integer)osty).intValue() : 0;
						break hyphLoop;
					}
				}
			}
		}

		// A family that trims to nothing, as in " -BOLD-12", is rejected just like a string with
		// no style word.
		if (fam == null || fam.length() == 0)
			throw new IllegalArgumentException("font definition " + str + " does not contain a valid family name");

		if (hyphPos < 0)
			throw new IllegalArgumentException("font definition " + str + " does not contain a valid style");

		double sizeDouble = 0.0;
		try {
			// Everything after the second hyphen must parse as a double; an empty tail fails here.
			sizeDouble = Double.valueOf(str.substring(hyphPos)).doubleValue();
		} catch(NumberFormatException e)
		{
			throw new IllegalArgumentException("font definition " + str + " does not contain a valid size");
		}

		theFamily = fam;
		theStyle = (short)style;
		theSize = sizeDouble;
		awtFont = null;
	}

	/**
	 * The copy constructor.
	 *
	 * @param f the font to be cloned
	 */
	public MFont(MFont f)
	{
		theFamily = f.theFamily;
		theStyle = f.theStyle;
		theSize = f.theSize;
		// The cached AWT font is shared with the source, not rebuilt.
		awtFont = f.awtFont;
	}

	/**
	 * Creates an MFont from a java.awt.Font.
	 */
	public MFont(Font awtFont)
	{
		theFamily = GraphicsUtil.getFontFamily(awtFont);
		theStyle = (short)awtFont.getStyle();
		theSize = GraphicsUtil.getSizeFloat(awtFont);
		this.awtFont = awtFont;
	}

	/**
	 * Returns the family font name.
	 *
	 * @return the family font name
	 */
	public String getFamily()
	{
		return(theFamily);
	}

	/**
	 * Returns the font style.
	 *
	 * @return the font style
	 */
	public int getStyle()
	{
		return(theStyle);
	}

	/**
	 * Returns the font size.
	 *
	 * @return the font size
	 */
	public double getSizeDouble()
	{
		return(theSize);
	}

	/**
	 * Tests if the font style is BOLD.
	 *
	 * @return true if the font style is BOLD, false otherwise.
	 */
	public boolean isBold()
	{
		return((theStyle & BOLD) != 0);
	}

	/**
	 * Tests if the font style is ITALIC.
	 *
	 * @return true if the font style is ITALIC, false otherwise.
	 */
	public boolean isItalic()
	{
		return((theStyle & ITALIC) != 0);
	}

	/**
	 * Return a java.awt.Font that corresponds to the wrapped family, style,
	 * and size, using a mapping table for converting family names.
	 *
	 * @return a java.awt.Font for this font face
	 */
	public java.awt.Font getAWTFont()
	{
		Font f = awtFont;
		if (f == null) {
			// The family mapping is keyed by lower-case name, and unmapped families are used as
			// given. The result is cached in awtFont.
			String name = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (name == null)
				name = theFamily;
			awtFont = f = GraphicsUtil.newFont(name, theStyle, (float)theSize);
		}
		return(f);
	}

	/**
	 * Returns the string of an MFont instance.
	 *
	 * @return the string of an MFont instance
	 */
	public String getString()
	{
		// The output has the form that MFont(String) parses. For example, family "Arial",
		// BOLD|ITALIC and size 12.0 give "Arial-BOLDITALIC-12".
		StringBuffer sb = new StringBuffer(getFamily());

		sb.append('-');
		int style = getStyle();
		if (style == PLAIN) {
			sb.append("PLAIN");
		} else {
			if ((style & BOLD) !=0) {
				sb.append("BOLD");
			}
			if ((style & ITALIC) !=0) {
				sb.append("ITALIC");
			}
		}
		sb.append('-');
		sb.append(sizeToString(getSizeDouble()));

		return(sb.toString());
	}

	/**
	 * Tests equality of this font with another object, which is true if and only
	 * if
	 * - the other object is an MFont,
	 * - having the same name, style, and size.
	 *
	 * @return true if the two objects are equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj == this)
			return(true);
		if (obj == null || !(obj instanceof MFont))
			return(false);
		MFont other = (MFont)obj;
		// The cached AWT font takes no part in equality.
		return(getFamily().equals(other.getFamily()) &&
			getStyle() == other.getStyle() &&
			getSizeDouble() == other.getSizeDouble());
	}

	/**
	 * Returns a hash code consistent with {@link #equals(Object)}.
	 *
	 * @return the hash code of this font
	 */
	public int hashCode()
	{
		long bits = (theSize == 0.0) ? 0L : Double.doubleToLongBits(theSize);
		int h = (theFamily == null) ? 0 : theFamily.hashCode();
		h = h * 31 + theStyle;
		return(h * 31 + (int)(bits ^ (bits >>> 32)));
	}

	/**
	 * Creates a copy of this object.
	 *
	 * @return a new MFont, copy of this font
	 */
	public MFont cloneMFont()
	{
		return(new MFont(this));
	}

	/**
	 * Creates a copy of this object.
	 * Same as {@link #cloneMFont()}.
	 *
	 * @return a copy of this object
	 */
	public Object clone()
	{
		return(cloneMFont());
	}

	/**
	 * Converts a size to the string format used to represent sizes in
	 * MFont; basically converts it to a double, but then returns it
	 * in integer format if it is an acceptable integer.
	 *
	 * @param size The numeric size to be converted to string.
	 * @return String formatted size.
	 */
	public static String sizeToString(double size)
	{
		// 12.0 gives "12" and 12.5 gives "12.5". 3e10 is whole but outside int range, so it gives
		// "3.0E10".
		double nearest = Math.round(size);
		if (size != nearest || !(nearest >= (double)Integer.MIN_VALUE && nearest <= (double)Integer.MAX_VALUE))
			return(String.valueOf(size));
		else
			return(String.valueOf((int)nearest));
	}

	private void writeObject(ObjectOutputStream os)
		throws IOException
	{
		// Layout is version byte, family as UTF, style as short, then size as double; readObject
		// reads in the same order.
		os.writeByte(0); // version number
		os.writeUTF(theFamily);
		os.writeShort(theStyle);
		os.writeDouble(theSize);
	}

	private void readObject(ObjectInputStream is)
		throws ClassNotFoundException, IOException
	{
		int versionNr = is.readByte();
		// Only versions above 0 are rejected. awtFont stays null after reading and is rebuilt by
		// getAWTFont.
		if (versionNr > 0)
			throw new IOException("Cannot deserialize font wrapper object with " +
				"future version (" + versionNr + ")");
		theFamily = is.readUTF();
		theStyle = is.readShort();
		theSize = is.readDouble();
	}
}
