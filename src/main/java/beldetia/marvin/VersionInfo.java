package beldetia.marvin;

/**
 * Version of the toolkit, as printed by the calculator's help and the viewer's about box.
 */
public class VersionInfo {

    public static final String MARVIN_VERSION = "1.0";
}
