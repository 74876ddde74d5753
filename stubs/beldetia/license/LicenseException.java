package beldetia.license;

import beldetia.marvin.plugin.PluginException;

/**
 * Stand-in for the maker's licence exception (the licence system can't be had): thrown when a
 * licensed feature is used without a licence.
 */
public class LicenseException extends PluginException {

    public LicenseException(String msg) {
        super(msg);
    }
}
