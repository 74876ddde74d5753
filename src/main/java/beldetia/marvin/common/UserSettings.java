/*
 * Holds the user's preferences as string properties in memory and mirrors them to a properties
 * file whose place getFile works out on each call. Typed getters parse the stored strings and fall
 * back to their defaults when a key is absent or its value cannot be parsed. Setters store strings
 * and fire a property change event named by the key. A second Properties, loaded, keeps the file
 * contents from the last load or save, so checkBeforeSave can tell keys another program changed in
 * the file from keys changed here. The owners list only adds, removes and counts, with each owner
 * held once.
 */
package beldetia.marvin.common;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The user's preferences, shared by the panels of a program and kept in a properties file:
 * <code>marvin.properties</code> in the directory named by the system property
 * <code>beldetia.marvin.settingsDir</code>, by default <code>~/.beldetia</code>.
 * The keys are the panel parameter names. Changes are reported as property change events
 * named by the key.
 */
public class UserSettings
{
	/**
	 * getSupportedCopyAsFormats drops the last entry where OLE copy is unavailable, so that entry
	 * must stay last.
	 */
	private static final String[] COPY_AS_FORMATS = {"structure", "PlainText", "image", "emf", "ole"};

	/**
	 * The current settings, unsaved changes included; every getter reads from here.
	 */
	private final Properties props = new Properties();
	/** The file contents when last loaded or saved. */
	private final Properties loaded = new Properties();
	private final Vector owners = new Vector();
	/**
	 * Events carry this object as source and the setting key as property name.
	 */
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

	public UserSettings()
	{
	}

	public static File getFile()
	{
		// Read on every call, so setting beldetia.marvin.settingsDir while running redirects later
		// loads and saves. Example: with no such property and home /home/u, the result is
		// /home/u/.beldetia/marvin.properties.
		String dir = System.getProperty("beldetia.marvin.settingsDir");
		if (dir == null)
			dir = new File(System.getProperty("user.home"), ".beldetia").getPath();
		return new File(dir, "marvin.properties");
	}

	private static boolean read(File f, Properties p)
	{
		// A missing file or a directory gives false and leaves p untouched.
		if (!f.isFile())
			return false;
		try {
			InputStream is = new FileInputStream(f);
			try {
				p.load(is);
			} finally {
				is.close();
			}
			return true;
		} catch (IOException ex) {
			// On a read error the failure goes to stderr and false is returned; p may already hold
			// the entries read before the error.
			System.err.println("Cannot read "+f+": "+ex);
			return false;
		}
	}

	/**
	 * Loads the preferences file.
	 */
	public boolean tryToLoad()
	{
		// Cleared first, so after a failed read loaded is empty. checkBeforeSave then treats every
		// file value that differs from the current one as changed elsewhere.
		loaded.clear();
		if (!read(getFile(), loaded))
			return false;
		// Merges rather than replaces: keys set here but not in the file remain, and loading fires
		// no change events.
		props.putAll(loaded);
		return true;
	}

	/**
	 * Reads the preferences file into <code>p</code>, leaving these settings as they are.
	 */
	public boolean tryToLoad(Properties p)
	{
		return read(getFile(), p);
	}

	/**
	 * Takes the template settings (keys <code>tmpls*</code>) from the preferences file.
	 */
	public void tryToLoadTemplates()
	{
		Properties p = new Properties();
		// Uses set, so each template key fires a change event, unlike tryToLoad; loaded is left as
		// it was.
		if (read(getFile(), p))
			for (Enumeration e=p.propertyNames(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				if (key.startsWith("tmpls"))
					set(key, p.getProperty(key));
			}
	}

	public void addOwner(Object o)
	{
		if (!owners.contains(o))
			owners.addElement(o);
	}

	public void removeOwner(Object o)
	{
		owners.removeElement(o);
	}

	public int getOwnerCount()
	{
		return owners.size();
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		// Removing first means a listener added twice is registered, and so notified, only once.
		changes.removePropertyChangeListener(l);
		changes.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		changes.removePropertyChangeListener(l);
	}

	public void put(String key, String value)
	{
		set(key, value);
	}

	public String get(String key)
	{
		return props.getProperty(key);
	}

	/**
	 * Adds the settings to <code>p</code> with lower case keys; keys already in <code>p</code>
	 * are kept.
	 */
	public void addWithLCKeysTo(Properties p)
	{
		// Example: with viewMolbg2d set here and viewmolbg2d already in p, p keeps its own value.
		// Of two keys here that differ only in case, the one the enumeration gives first wins.
		for (Enumeration e=props.propertyNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String lc = key.toLowerCase();
			if (!p.containsKey(lc))
				p.put(lc, props.getProperty(key));
		}
	}

	/**
	 * Reads the file as it is now into <code>p</code> and lists in <code>changes</code> the keys
	 * another program changed since it was loaded here.
	 *
	 * @return <code>true</code> if these settings differ from the file, that is, saving is needed
	 */
	public boolean checkBeforeSave(Properties p, Vector changes)
	{
		// The read result is not checked; if the file cannot be read, p keeps what the caller
		// passed in and is compared as it is.
		read(getFile(), p);
		for (Enumeration e=p.propertyNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			String v = p.getProperty(key);
			// A file value counts as changed elsewhere only when it differs both from what was
			// loaded and from the current value. Example: loaded a=1, here a=2 and file a=3 lists
			// a; a file value of a=2 does not.
			if (!v.equals(loaded.getProperty(key)) && !v.equals(props.getProperty(key)))
				changes.addElement(key);
		}
		for (Enumeration e=loaded.propertyNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			// Also lists keys that were loaded but are gone from the file while still set here,
			// each at most once.
			if (p.getProperty(key) == null && props.getProperty(key) != null && !changes.contains(key))
				changes.addElement(key);
		}
		// Compares the whole current settings with the file as read, so a difference made only
		// here also means a save is needed.
		return !props.equals(p);
	}

	/**
	 * @return a line describing a setting for the user
	 */
	public static String getDescription(String key, String value)
	{
		return value == null ? key+" removed" : key+" = "+value;
	}

	public void save(String comment) throws IOException
	{
		save(comment, false);
	}

	/**
	 * Writes the preferences file.
	 *
	 * @param templatesOnly only the template keys (<code>tmpls*</code>) are written over the file's
	 */
	public void save(String comment, boolean templatesOnly) throws IOException
	{
		File f = getFile();
		Properties p = new Properties();
		// In templates-only mode the file's other keys are written back unchanged, and template
		// keys removed here are not removed from the file.
		if (templatesOnly) {
			read(f, p);
			for (Enumeration e=props.propertyNames(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				if (key.startsWith("tmpls"))
					p.put(key, props.getProperty(key));
			}
		} else
			p.putAll(props);
		File dir = f.getParentFile();
		// Creates the settings directory on the first save; an existing directory or a bare file
		// name skips this.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create directory "+dir);
		OutputStream os = new FileOutputStream(f);
		try {
			p.store(os, comment);
		} finally {
			os.close();
		}
		// loaded becomes exactly what was written, which in templates-only mode includes the
		// file's other keys.
		loaded.clear();
		loaded.putAll(p);
	}

	/**
	 * @return the format keys the "Copy As" dialog offers ("ole", the last, only where CopyControl can copy OLE)
	 */
	public static List getSupportedCopyAsFormats()
	{
		// Example: without OLE copy, 5 - 1 keeps the first four formats. The sublist of the
		// fixed-size Arrays.asList list cannot grow or shrink.
		return Arrays.asList(COPY_AS_FORMATS).subList(0, COPY_AS_FORMATS.length - (Environment.isOLECopyPlatform() ? 0 : 1));
	}

	private void set(String key, String value)
	{
		String old = props.getProperty(key);
		// A null value removes the key. PropertyChangeSupport fires nothing when old and new
		// values are equal and non-null, so setting the same string again is silent.
		if (value == null)
			props.remove(key);
		else
			props.put(key, value);
		changes.firePropertyChange(key, old, value);
	}

	private Color getColor(String key, Color def)
	{
		String s = props.getProperty(key);
		try {
			// Color.decode parses integer forms such as #RRGGBB; a value it cannot parse gives def
			// rather than an error.
			return s != null ? Color.decode(s) : def;
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private double getDouble(String key, double def)
	{
		try {
			// The default goes through String.valueOf and back, so def is the result both for an
			// absent key and for a value that is no number; NaN survives the round trip.
			return Double.parseDouble(props.getProperty(key, String.valueOf(def)));
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private void setDouble(String key, double v)
	{
		// NaN as default marks an absent key, which is reported as a null old value. Since NaN
		// never equals itself, storing NaN always fires.
		double old = getDouble(key, Double.NaN);
		props.put(key, String.valueOf(v));
		if (old != v)
			changes.firePropertyChange(key, Double.isNaN(old) ? null : Double.valueOf(old), Double.valueOf(v));
	}

	private int getInt(String key, int def)
	{
		try {
			return Integer.parseInt(props.getProperty(key, String.valueOf(def)));
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private void setInt(String key, int v)
	{
		String old = props.getProperty(key);
		props.put(key, String.valueOf(v));
		// An old value that is no integer is reported as -1; equal old and new Integers fire
		// nothing.
		changes.firePropertyChange(key, old == null ? null : Integer.valueOf(getIntOf(old)), Integer.valueOf(v));
	}

	private static int getIntOf(String s)
	{
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	private boolean getBoolean(String key, boolean def)
	{
		// Only the text true, case ignored, reads as true, so any other stored text is false even
		// when def is true.
		return Boolean.valueOf(props.getProperty(key, String.valueOf(def))).booleanValue();
	}

	private void setBoolean(String key, boolean v)
	{
		String old = props.getProperty(key);
		props.put(key, String.valueOf(v));
		// Any old text other than true, case ignored, is reported as false.
		changes.firePropertyChange(key, old == null ? null : Boolean.valueOf(old), Boolean.valueOf(v));
	}

	public Font getAtomFont()
	{
		String s = props.getProperty("atomFont");
		// Only the family is stored, so the font is always plain at size 12.
		return new Font(s != null ? s : "SansSerif", Font.PLAIN, 12);
	}

	public void setAtomFont(Font f)
	{
		Font old = getAtomFont();
		props.put("atomFont", f.getFamily());
		// Compares families only, so a font that differs just in style or size fires no event.
		if (!old.getFamily().equals(f.getFamily()))
			changes.firePropertyChange("atomFont", old, f);
	}

	public String getSketchImplicitH()
	{
		return props.getProperty("sketchImplicitH", "heteroterm");
	}

	public void setSketchImplicitH(String v)
	{
		set("sketchImplicitH", v);
	}

	public String getViewImplicitH()
	{
		return props.getProperty("viewImplicitH", "heteroterm");
	}

	public void setViewImplicitH(String v)
	{
		set("viewImplicitH", v);
	}

	public String getSketchAnyBond()
	{
		return props.getProperty("sketchAnyBond", "auto");
	}

	public void setSketchAnyBond(String v)
	{
		set("sketchAnyBond", v);
	}

	public String getViewAnyBond()
	{
		return props.getProperty("viewAnyBond", "auto");
	}

	public void setViewAnyBond(String v)
	{
		set("viewAnyBond", v);
	}

	public String getViewNavmode2d()
	{
		return props.getProperty("viewNavmode2d", "rotZ");
	}

	public void setViewNavmode2d(String v)
	{
		set("viewNavmode2d", v);
	}

	public String getViewNavmode3d()
	{
		return props.getProperty("viewNavmode3d", "rot3d");
	}

	public void setViewNavmode3d(String v)
	{
		set("viewNavmode3d", v);
	}

	public String getSketchRendering2d()
	{
		return props.getProperty("sketchRendering2d", "wireframe");
	}

	public void setSketchRendering2d(String v)
	{
		set("sketchRendering2d", v);
	}

	public void setSketchRendering3d(String v)
	{
		set("sketchRendering3d", v);
	}

	public String getViewRendering2d()
	{
		return props.getProperty("viewRendering2d", "wireframe");
	}

	public void setViewRendering2d(String v)
	{
		set("viewRendering2d", v);
	}

	public String getViewRendering3d()
	{
		return props.getProperty("viewRendering3d", "ballstick");
	}

	public void setViewRendering3d(String v)
	{
		set("viewRendering3d", v);
	}

	public String getClean2dOpts()
	{
		return props.getProperty("clean2dOpts", "");
	}

	public void setClean2dOpts(String v)
	{
		set("clean2dOpts", v);
	}

	public String getClean3dOpts()
	{
		// Unlike the other string options, the 3D clean options default to a non-empty value.
		return props.getProperty("clean3dOpts", "S{fine}");
	}

	public void setClean3dOpts(String v)
	{
		set("clean3dOpts", v);
	}

	public String getCopyAsFormat()
	{
		return props.getProperty("copyAsFormat", "structure");
	}

	public void setCopyAsFormat(String v)
	{
		set("copyAsFormat", v);
	}

	public String getSketchColorScheme()
	{
		return props.getProperty("sketchColorScheme", "cpk");
	}

	public void setSketchColorScheme(String v)
	{
		set("sketchColorScheme", v);
	}

	public String getViewColorScheme()
	{
		return props.getProperty("viewColorScheme", "cpk");
	}

	public void setViewColorScheme(String v)
	{
		set("viewColorScheme", v);
	}

	public String getDownWedge()
	{
		return props.getProperty("downWedge", "mdl");
	}

	public void setDownWedge(String v)
	{
		set("downWedge", v);
	}

	public void setCopyOpts(String v)
	{
		set("copyOpts", v);
	}

	public void setDefaultSaveFormat(String v)
	{
		set("defaultSaveFormat", v);
	}

	public Color getSketchMolbg2d()
	{
		return getColor("sketchMolbg2d", Color.white);
	}

	public void setSketchMolbg2d(Color c)
	{
		set("sketchMolbg2d", c == null ? null : ColorParser.toString(c));
	}

	public void setSketchMolbg3d(Color c)
	{
		set("sketchMolbg3d", c == null ? null : ColorParser.toString(c));
	}

	public Color getViewMolbg2d()
	{
		return getColor("viewMolbg2d", Color.white);
	}

	public void setViewMolbg2d(Color c)
	{
		set("viewMolbg2d", c == null ? null : ColorParser.toString(c));
	}

	public Color getViewMolbg3d()
	{
		// The 3D view background defaults to black, unlike the white 2D backgrounds.
		return getColor("viewMolbg3d", Color.black);
	}

	public void setViewMolbg3d(Color c)
	{
		set("viewMolbg3d", c == null ? null : ColorParser.toString(c));
	}

	public double getAtomSize()
	{
		// The key is all lower case, unlike the camel case keys around it, so the file must use
		// that spelling.
		return getDouble("atomsize", 0.4);
	}

	public void setAtomSize(double v)
	{
		setDouble("atomsize", v);
	}

	public double getBondSpacing()
	{
		return getDouble("bondSpacing", 0.18);
	}

	public void setBondSpacing(double v)
	{
		setDouble("bondSpacing", v);
	}

	public double getWireThickness()
	{
		return getDouble("wireThickness", 0.064);
	}

	public void setWireThickness(double v)
	{
		setDouble("wireThickness", v);
	}

	public double getStickThickness()
	{
		return getDouble("stickThickness", 0.1);
	}

	public void setStickThickness(double v)
	{
		setDouble("stickThickness", v);
	}

	public double getBallRadius()
	{
		return getDouble("ballRadius", 0.5);
	}

	public void setBallRadius(double v)
	{
		setDouble("ballRadius", v);
	}

	public void setSketchArrowHeadLength(double v)
	{
		setDouble("sketchArrowHeadLength", v);
	}

	public void setSketchArrowHeadWidth(double v)
	{
		setDouble("sketchArrowHeadWidth", v);
	}

	public void setSketchArrowTailLength(double v)
	{
		setDouble("sketchArrowTailLength", v);
	}

	public void setSketchArrowTailWidth(double v)
	{
		setDouble("sketchArrowTailWidth", v);
	}

	public int getAromatizeMethod()
	{
		// A stored value that is no integer also gives 0.
		return getInt("aromatizeMethod", 0);
	}

	public void setAromatizeMethod(int v)
	{
		setInt("aromatizeMethod", v);
	}

	public int getAtomMappingMethod()
	{
		return getInt("atomMappingMethod", 0);
	}

	public void setAtomMappingMethod(int v)
	{
		setInt("atomMappingMethod", v);
	}

	public boolean getViewExplicitH()
	{
		// Defaults to true, but any stored text other than true turns it off.
		return getBoolean("viewExplicitH", true);
	}

	public void setViewExplicitH(boolean v)
	{
		setBoolean("viewExplicitH", v);
	}

	public boolean isBondDraggedAlong()
	{
		return getBoolean("bondDraggedAlong", true);
	}

	public void setBondDraggedAlong(boolean v)
	{
		setBoolean("bondDraggedAlong", v);
	}

	public boolean isValenceErrorVisible()
	{
		return getBoolean("valenceErrorVisible", true);
	}

	public void setValenceErrorVisible(boolean v)
	{
		setBoolean("valenceErrorVisible", v);
	}

	public boolean isReactionErrorVisible()
	{
		return getBoolean("reactionErrorVisible", true);
	}

	public void setReactionErrorVisible(boolean v)
	{
		setBoolean("reactionErrorVisible", v);
	}

	public boolean getSaveGUIPropertiesInMRV()
	{
		// Stays off unless the stored value is true.
		return getBoolean("saveGUIPropertiesInMRV", false);
	}

	public void setSaveGUIPropertiesInMRV(boolean v)
	{
		setBoolean("saveGUIPropertiesInMRV", v);
	}

	public boolean getReadGUIPropertiesFromMRV()
	{
		return getBoolean("readGUIPropertiesFromMRV", false);
	}

	public void setReadGUIPropertiesFromMRV(boolean v)
	{
		setBoolean("readGUIPropertiesFromMRV", v);
	}
}
