package beldetia.license;

/**
 * Stand-in for the maker's licence handler (the licence system can't be had). No licence can be
 * installed: every check refuses, and no key, setting or environment passes it.
 */
public class LicenseHandler {

    /**
     * @param product licensed product, e.g. "Protonation Plugin Group"
     * @param environment the caller's licence environment
     * @return always false
     */
    public static boolean isLicensed(String product, String environment) {
        return false;
    }

    /**
     * @throws LicenseException always
     */
    public static void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid licence for " + product + " is installed.");
    }
}
