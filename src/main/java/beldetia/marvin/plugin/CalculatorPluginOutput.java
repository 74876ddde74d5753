package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes a plugin's results for the calculator: by default every result of every result type as
 * a string, joined by the separator. Plugins with their own output subclass this (class name: the
 * plugin's class name + "Output").
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin = null;
    protected String separator = "\t";
    protected Properties params = new Properties();
    protected OutputStream os = null;
    protected Object[] types = null;
    private Throwable throwable = null;

    public CalculatorPluginOutput() {
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Takes the calculation parameters; a plugin already set is given them too.
     */
    public void setParameters(Properties params) throws PluginException {
        this.params = params;
        if (plugin != null)
            plugin.setParameters(params);
    }

    /** @return the parameters the plugins of this output are to be given */
    public Properties getPluginParameters() {
        return params;
    }

    public void setOutputStream(OutputStream os) throws IOException {
        this.os = os;
    }

    /** @param types the plugin's result types, for the table header */
    public void setOutputParameters(Object[] types) {
        this.types = types;
    }

    /** @return true if the output writes molecules to the stream itself */
    public boolean isMolecular() {
        return false;
    }

    /** @return true if the output writes its results to the stream itself */
    public boolean isStreamOutput() {
        return false;
    }

    /** @return the table header: the result type names, joined by the separator */
    public String getHeader() {
        Object[] t = (types != null) ? types : (plugin != null) ? plugin.getResultTypes() : new Object[0];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.length; i++) {
            if (i > 0)
                sb.append(separator);
            sb.append(t[i]);
        }
        return sb.toString();
    }

    public void close() throws IOException {
    }

    /** Keeps a failure of the plugin's run, for the calculator to report with this molecule. */
    public void setThrowable(Throwable t) {
        throwable = t;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @param mol the input molecule the plugin was run on
     * @return all results of all result types, joined by the separator
     */
    public String getResult(Molecule mol) throws PluginException {
        Object[] t = plugin.getResultTypes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.length; i++) {
            int n = plugin.getResultCount(t[i]);
            for (int j = 0; j < n; j++) {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(plugin.getResultAsString(t[i], j, plugin.getResult(t[i], j)));
            }
        }
        return sb.toString();
    }

    /** @return the plugin's result molecule for the input molecule it was run on */
    public Molecule getResultMolecule(Molecule mol) throws PluginException {
        return plugin.getResultMolecule();
    }

    /**
     * Runs the plugin on the molecule and returns its first result of the given type as a number.
     */
    public double getSpecResult(Molecule mol, String spec) throws PluginException {
        Calculator.runPlugin(plugin, mol);
        Object r = plugin.getResult(spec, 0);
        if (r instanceof Number)
            return ((Number)r).doubleValue();
        throw new PluginException("Result " + spec + " is not a number: " + r);
    }

    public boolean isOK() {
        return plugin == null || plugin.isOK();
    }

    public String getResultMessage() {
        return (plugin != null) ? plugin.getResultMessage() : "";
    }

    /** @return a remark on the result, or null */
    public String getRemark() {
        return null;
    }
}
