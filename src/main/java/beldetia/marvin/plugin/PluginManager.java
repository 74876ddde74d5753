package beldetia.marvin.plugin;

/**
 * Runs calculator plugins from the GUI (Tools menu). The calculator uses this class only to find
 * its configuration resource.
 */
public class PluginManager {
}
