/*
 * Keeps one panel's display settings, mostly packed as bit fields in a single int, with per-set
 * atom and bond colors and drawing sizes. Each string-valued option is stored as its index in a
 * name table from DispOptConsts, shifted into its field. Setters clear a field's mask before
 * OR-ing in the new bits, so the other fields keep their values. The copy constructor gives each
 * painter its own settings, and fillUnsetSetPaletteInDoc fills in colors for the sets a molecule
 * uses.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;

/**
 * Display settings shared by the painters of a panel: the display option bits
 * (see {@link DispOptConsts}), background, atom and bond set colors, sizes and font.
 */
public class MolPainterCommon implements DispOptConsts
{
	/** Default colors of the atom and bond sets 1, 2, ... */
	static final Color[] SET_PALETTE = {
		new Color(0xff0000), new Color(0x0000ff), new Color(0x00a000), new Color(0xff8000),
		new Color(0xa000a0), new Color(0x00a0a0), new Color(0x808000), new Color(0xff00ff),
		new Color(0x804000), new Color(0x008080), new Color(0x404080), new Color(0x80a040)
	};

	/** Bit i set: atom set i is hidden. */
	public long invisibleSets = 0;

	/**
	 * The default sets implicit-H index 2 (bits 0-1), the explicit-H bit 4, color scheme index 1
	 * (bits 6-7) and the atom-mapping bit 0x1000, along with two other bits.
	 */
	private int dispopts = 2 | 4 | (1 << 6) | 0x400 | 0x1000 | 0x4000000;
	private Color background = Color.white;
	/**
	 * Indexed by set sequence number 0..63, matching the 64 bits of invisibleSets; null means the
	 * set has no color.
	 */
	private final Color[] atomSetColors = new Color[64];
	private final Color[] bondSetColors = new Color[64];
	private double bondSpacing = 0.18;
	private Font baseFont = new Font("SansSerif", Font.PLAIN, 12);
	private double wireThickness = 0.064;
	private double stickThickness = 0.1;
	private double ballRadius = 0.5;

	public MolPainterCommon()
	{
	}

	public MolPainterCommon(MolPainterCommon c)
	{
		invisibleSets = c.invisibleSets;
		dispopts = c.dispopts;
		background = c.background;
		// The elements are copied into this object's own arrays, so a later setAtomSetColor or
		// setBondSetColor on either object does not show in the other.
		System.arraycopy(c.atomSetColors, 0, atomSetColors, 0, 64);
		System.arraycopy(c.bondSetColors, 0, bondSetColors, 0, 64);
		bondSpacing = c.bondSpacing;
		baseFont = c.baseFont;
		wireThickness = c.wireThickness;
		stickThickness = c.stickThickness;
		ballRadius = c.ballRadius;
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color c)
	{
		background = c;
	}

	public int getDispopts()
	{
		return dispopts;
	}

	public void setDispopts(int d)
	{
		dispopts = d;
	}

	/**
	 * The search is case-insensitive and returns the first match; an unknown name throws with the
	 * option name in the message.
	 */
	private static int indexOf(String[] names, String value, String what)
	{
		for (int i=0; i<names.length; i++)
			if (names[i].equalsIgnoreCase(value))
				return i;
		throw new IllegalArgumentException("invalid "+what+": "+value);
	}

	public String getImplicitH()
	{
		// The low two bits index the level table, so the index is 0..3.
		return IMPLICITH_LEVELS[dispopts & 3];
	}

	/**
	 * @return the implicit H bits of the named level ("on" is "heteroterm")
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static int getImplicitHFlagsOf(String value)
	{
		if ("on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))
			return 2;
		return indexOf(IMPLICITH_LEVELS, value, "implicitH");
	}

	/**
	 * Implicit H labels are drawn in the line styles only.
	 */
	public boolean isImplicitHEnabled()
	{
		// The rendering index sits in bits 17-19, so this holds for indexes 0..2; index 3 gives
		// 0x60000, which is not below the limit.
		return getRenderingStyle() < (3 << 17);
	}

	public String getAnyBond()
	{
		// Bits 21-22 give an index 0..3.
		return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
	}

	public void setAnyBond(String value)
	{
		// For example, an index of 2 becomes 2<<21 = 0x400000 after bits 21-22 are cleared.
		dispopts = (dispopts & ~0x600000) | getAnyBondFlagsOf(value);
	}

	public static int getAnyBondFlagsOf(String value)
	{
		return indexOf(ANYBOND_STYLES, value, "anyBond") << 21;
	}

	/**
	 * @param def returned if the set has no color
	 */
	public Color getAtomSetColor(int i, Color def)
	{
		// An index outside 0..63 falls back to def instead of throwing.
		Color c = i >= 0 && i < 64 ? atomSetColors[i] : null;
		return c != null ? c : def;
	}

	public void setAtomSetColor(int i, Color c)
	{
		// Unlike the getter, an index outside 0..63 throws ArrayIndexOutOfBoundsException here.
		atomSetColors[i] = c;
	}

	public Color getBondSetColor(int i, Color def)
	{
		Color c = i >= 0 && i < 64 ? bondSetColors[i] : null;
		return c != null ? c : def;
	}

	public void setBondSetColor(int i, Color c)
	{
		bondSetColors[i] = c;
	}

	public double getBondSpacing()
	{
		return bondSpacing;
	}

	public void setBondSpacing(double d)
	{
		bondSpacing = d;
	}

	public Font getBaseFont()
	{
		return baseFont;
	}

	public void setBaseFont(Font f)
	{
		baseFont = f;
	}

	public double getWireThickness()
	{
		return wireThickness;
	}

	public void setWireThickness(double d)
	{
		wireThickness = d;
	}

	public double getStickThickness()
	{
		return stickThickness;
	}

	public void setStickThickness(double d)
	{
		stickThickness = d;
	}

	public double getBallRadius()
	{
		return ballRadius;
	}

	public void setBallRadius(double d)
	{
		ballRadius = d;
	}

	public int getChiralitySupport()
	{
		// Bits 14-15 give a value 0..3.
		return (dispopts & 0xc000) >> 14;
	}

	public String getRendering()
	{
		// Bits 17-19 index the table, giving 0..7.
		return RENDERING_STYLES[(dispopts & 0xe0000) >> 17];
	}

	public void setRendering(String s)
	{
		dispopts = (dispopts & ~0xe0000) | getRenderingFlagsOf(s);
	}

	public static int getRenderingFlagsOf(String s)
	{
		return indexOf(RENDERING_STYLES, s, "rendering") << 17;
	}

	/**
	 * @return the raw rendering bits, <code>dispopts &amp; 0xe0000</code>
	 */
	public int getRenderingStyle()
	{
		return dispopts & 0xe0000;
	}

	public int getDispQuality()
	{
		// Bit 23 gives 0 or 1.
		return (dispopts & 0x800000) >> 23;
	}

	public void setDispQuality(int q)
	{
		// Any nonzero q sets the bit, so setDispQuality(5) then getDispQuality() returns 1.
		dispopts = (dispopts & ~0x800000) | (q != 0 ? 0x800000 : 0);
	}

	public boolean isExplicitHVisible()
	{
		return (dispopts & 4) != 0;
	}

	private void setBit(int bit, boolean v)
	{
		// The other bits of dispopts are kept.
		dispopts = v ? dispopts | bit : dispopts & ~bit;
	}

	public boolean isGrinvVisible()
	{
		return (dispopts & 0x200) != 0;
	}

	public void setGrinvVisible(boolean v)
	{
		setBit(0x200, v);
	}

	public boolean isAtomNumbersVisible()
	{
		return (dispopts & 0x800) != 0;
	}

	public void setAtomNumbersVisible(boolean v)
	{
		setBit(0x800, v);
	}

	public boolean isAtomMappingVisible()
	{
		return (dispopts & 0x1000) != 0;
	}

	public void setAtomMappingVisible(boolean v)
	{
		setBit(0x1000, v);
	}

	public boolean areLonePairsVisible()
	{
		return (dispopts & 0x1000000) != 0;
	}

	public void setLonePairsVisible(boolean v)
	{
		setBit(0x1000000, v);
	}

	public boolean isAbsLabelVisible()
	{
		return (dispopts & 0x2000000) != 0;
	}

	public String getColorScheme()
	{
		// Bits 6-7 give an index 0..3; with the default bit 1<<6 the index is 1.
		return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
	}

	public void setColorScheme(String s)
	{
		dispopts = (dispopts & ~0xc0) | (indexOf(COLOR_SCHEMES, s, "colorScheme") << 6);
	}

	public boolean isSetColoringEnabled()
	{
		return (dispopts & 0x100) != 0;
	}

	public void setSetColoringEnabled(boolean v)
	{
		setBit(0x100, v);
	}

	public void setDownWedge(String mode)
	{
		// Only bit 20 is cleared, so the mode index is expected to fit in that one bit.
		dispopts = (dispopts & ~0x100000) | (indexOf(DOWNWEDGE_MODES, mode, "downWedge") << 20);
	}

	/**
	 * Gives the atom and bond sets used in <code>mol</code> that have no color yet
	 * the default palette colors.
	 */
	public void fillUnsetSetPaletteInDoc(Molecule mol)
	{
		int n = mol.getAtomCount();
		for (int i=0; i<n; i++) {
			int s = mol.getAtom(i).getSetSeq();
			// Set 0 and sequences of 64 or more are skipped, and a color already set is kept. Set
			// 1 gets palette entry 0, and set 13 wraps back to entry 0, since (13-1) % 12 = 0.
			if (s > 0 && s < 64 && atomSetColors[s] == null)
				atomSetColors[s] = SET_PALETTE[(s-1) % SET_PALETTE.length];
		}
		n = mol.getBondCount();
		for (int i=0; i<n; i++) {
			// Bond sets follow the same rules as atom sets, but in their own array, so an atom set
			// and a bond set with the same number can have different colors.
			int s = mol.getBond(i).getSetSeq();
			if (s > 0 && s < 64 && bondSetColors[s] == null)
				bondSetColors[s] = SET_PALETTE[(s-1) % SET_PALETTE.length];
		}
	}
}
