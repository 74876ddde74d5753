package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * A plugin run that failed; it keeps the plugin instance so that it can be used again.
 */
public class PluginExecutionException extends Exception {

    private CalculatorPlugin plugin;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable cause) {
        super(cause);
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}
