package beldetia.marvin.plugin;

import beldetia.marvin.util.text.LocaleUtil;

import beldetia.struc.MObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the command pluggers, which read their commands and labels from resource bundles.
 */
public class CommandPlugger implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Loads a resource bundle for the default locale.
	 *
	 * @param name bundle base name, with dots or slashes
	 * @param locales comma-separated list of the locales the bundle is translated to
	 * (<code>language[_country[_variant]]</code>), may be <code>null</code>; a
	 * <code>LOCALES</code> key in the bundle itself takes precedence
	 */
	public static ResourceBundle getResourceBundle(String name, String locales)
	{
		return LocaleUtil.getResourceBundle(name.replace('/', '.'), locales);
	}

	/**
	 * One command: a tool (sketch mode class name) with the object it puts down, in a folder.
	 */
	public static class Command implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final String nameKey, sketchMode, folder;
		private final MObject mobject;

		Command(String nameKey, String sketchMode, MObject mobject, String folder)
		{
			this.nameKey = nameKey;
			this.sketchMode = sketchMode;
			this.mobject = mobject;
			this.folder = folder;
		}

		public String getNameKey() { return nameKey; }
		public String getSketchModeName() { return sketchMode; }
		public MObject getMObject() { return mobject; }
		/** @return the folder's name key, <code>null</code> at the top level */
		public String getFolder() { return folder; }
	}

	private String resourceRoot;
	private final List commands = new ArrayList();
	private final List folders = new ArrayList();

	/**
	 * Reads the commands.
	 *
	 * @param resourceRoot the root (or locale list) of the resources, may be <code>null</code>
	 */
	public void init(String resourceRoot)
	{
		this.resourceRoot = resourceRoot;
		commands.clear();
		folders.clear();
	}

	/**
	 * @return the command that puts down objects like this one, <code>null</code> if none
	 */
	public String getCommand(MObject mobj)
	{
		return null;
	}

	protected void addFolder(String nameKey, Class owner)
	{
		if (!folders.contains(nameKey))
			folders.add(nameKey);
	}

	/**
	 * @param folder the folder's name key, <code>null</code> at the top level
	 */
	protected void addCommand(String nameKey, String sketchMode, MObject mobj, String folder, Class owner)
	{
		commands.add(new Command(nameKey, sketchMode, mobj, folder));
	}

	/** @return whether a folder of that name key was added */
	public boolean isFolder(String nameKey)
	{
		return folders.contains(nameKey);
	}

	public int getCommandCount()
	{
		return commands.size();
	}

	public Command getCommandAt(int i)
	{
		return (Command)commands.get(i);
	}

	/**
	 * @return the label of a name key from the plugger's bundle, the key itself if none
	 */
	public String getLabel(String nameKey)
	{
		try {
			return getResourceBundle(getClass().getName(), resourceRoot).getString(nameKey);
		} catch (MissingResourceException ex) {
			return nameKey;
		}
	}
}
