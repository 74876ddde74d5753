package beldetia.marvin.plugin;

import beldetia.marvin.util.text.LocaleUtil;

import java.io.Serializable;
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
}
