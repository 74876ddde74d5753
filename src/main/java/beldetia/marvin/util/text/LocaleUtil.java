/*
 * Loads a resource bundle and picks its locale from a comma-separated list of lang_country_variant
 * entries matched against the default locale.
 */
package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LocaleUtil {

	public static ResourceBundle getResourceBundle(String baseName, String localeBase) {
		ResourceBundle rest = null;
		try {
			// The root bundle must exist; without it the process exits with status 1.
			rest = ResourceBundle.getBundle(baseName, new Locale("", ""));
		} catch (MissingResourceException ex) {
			System.err.println(baseName + ".properties not found");
			System.exit(1);
		}
		// determine locale
		try {
			// A LOCALES key in the root bundle overrides the localeBase argument.
			localeBase = rest.getString("LOCALES");
		} catch (MissingResourceException ex) {}
		if (localeBase != null) {
			String[] pose = new String[3];
			Locale defo = Locale.getDefault();
			pose[0] = defo.getLanguage();
			pose[1] = defo.getCountry();
			pose[2] = defo.getVariant();
			StringTokenizer defst = new StringTokenizer(localeBase, ",");
			while (defst.hasMoreTokens()) {
				String tmp = defst.nextToken();
				StringTokenizer posest = new StringTokenizer(tmp, "_");
				boolean foundIt = true;
				int i = 0;
				while (posest.hasMoreTokens()) {
					// An entry matches when each of its parts equals the default locale's part in
					// the same position, e.g. default en_US matches "en" and "en_US" but not "de";
					// the unused parts are blanked, so "en" loads Locale("en","","").
					foundIt &= posest.nextToken().equals(pose[i]);
					i++;
				}
				if (foundIt) {
					while (i < 3) {
						pose[i++] = "";
					}
					rest = ResourceBundle.getBundle(baseName, new Locale(pose[0], pose[1], pose[2]));
					break;
				}
			}
		}
		return rest;
	}

}
