/*
 * Builds a Tools menu of calculator plugins and runs them on a panel's molecule. init merges
 * calc.properties (plugin class and jar per key) from the classpath and an external file, reads
 * the first non-empty menu configuration, and turns each configured key that calc.properties knows
 * into a nine-field item. callback answers the menu's queries by item index and starts runs.
 * runPlugin asks for parameters on the event thread, runs the plugin on a worker thread while
 * polling a progress monitor, then shows the per-key cached display on the event thread.
 * Remembered parameter values live in settings and reach disk only through the
 * saveParameterSettings verb.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs calculator plugins from the Tools menu of a molecule panel. The menu lists the calculations
 * of xjars/calc.properties that the panel's "toolfiles" parameter, plugins/plugins.properties or
 * xjars/plugins.properties names, each as
 * <code>key=menu text|mnemonic|group|group mnemonic|display class|name=value;...</code>
 * (the parameters the user is asked for, with their defaults; the user's last values are kept in
 * plugins.properties beside the user settings). The calculator uses this class only to find its
 * configuration resource.
 */
public class PluginManager implements CallbackIface {

    /**
     * Set by init; it parents the dialogs and supplies the error display and the documents
     * searched for the result cell.
     */
    private MolPanel panel;
    /** Per item: key, menu text, mnemonic, group, group mnemonic, display class, parameters, class, jar. */
    private final List<String[]> items = new ArrayList<String[]>();
    /**
     * One display per item key, created on that item's first run and reused on later runs.
     */
    private final Map<String, CalculatorPluginDisplay> displays = new HashMap<String, CalculatorPluginDisplay>();
    /**
     * Result frames of displays that report multiple display, reused per item key.
     */
    private final Map<String, JFrame> frames = new HashMap<String, JFrame>();
    /**
     * Parameter values keyed "itemkey.name". They are filled from plugins.properties in init,
     * updated by each parameter dialog and written only by save.
     */
    private final Properties settings = new Properties();

    /**
     * Verbs: init (the panel; null if no calculation is configured), getCount, getMenu, getKey,
     * getMnemonic, getGroup, getGroupMnemonic (Integer item), runPlugin (Object[] {file, Molecule,
     * Integer item, licence environment}), saveParameterSettings.
     */
    public Object callback(String verb, Object arg) {
        // init must come first, because the other verbs read items, which it fills.
        if (verb.equals("init"))
            return init((MolPanel)arg) ? this : null;
        if (verb.equals("getCount"))
            return Integer.valueOf(items.size());
        if (verb.equals("saveParameterSettings")) {
            save();
            return null;
        }
        if (verb.equals("runPlugin")) {
            Object[] a = (Object[])arg;
            // a[0], the file, is not read here; a[2] indexes items in the key order init built
            // them in.
            runPlugin((Molecule)a[1], items.get(((Integer)a[2]).intValue()), (String)a[3]);
            return null;
        }
        // Every remaining verb takes an Integer item index, and an index outside the list throws
        // from get.
        String[] it = items.get(((Integer)arg).intValue());
        int f = verb.equals("getKey") ? 0 : verb.equals("getMenu") ? 1 : verb.equals("getMnemonic") ? 2
            : verb.equals("getGroup") ? 3 : verb.equals("getGroupMnemonic") ? 4 : -1;
        // A mnemonic counts only as a single character: "p" gives Character 'p', while "" or "pk"
        // give null.
        if (f == 2 || f == 4)
            return it[f].length() == 1 ? Character.valueOf(it[f].charAt(0)) : null;
        // An unknown verb maps to -1 and yields null.
        return f < 0 ? null : it[f];
    }

    private static File settingsFile() {
        return new File(UserSettings.getFile().getParentFile(), "plugins.properties");
    }

    /**
     * A null stream, from a missing resource or file, is ignored, so each source is optional. The
     * stream is closed even when load fails.
     */
    private static void load(Properties p, InputStream is) {
        if (is == null)
            return;
        try {
            try {
                p.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot read the plugin configuration: " + e);
        }
    }

    private boolean init(MolPanel panel) {
        this.panel = panel;
        Properties calc = new Properties(), conf = new Properties();
        // The external calc.properties is loaded after the bundled one, so any key it repeats
        // replaces the bundled value.
        load(calc, PluginManager.class.getResourceAsStream("/xjars/calc.properties"));
        load(calc, new ExternalFileLoader("plugins/calc.properties").openFileOutJar());
        String tools = panel.getParameter("toolfiles");
        try {
            // A toolfiles path that cannot be opened is reported, and the fallbacks below are
            // tried.
            load(conf, tools != null ? new FileInputStream(tools) : null);
        } catch (IOException e) {
            System.err.println("Cannot read " + tools + ": " + e);
        }
        // The menu configuration sources are not merged: the first one that yields any entry is
        // used alone.
        if (conf.isEmpty())
            load(conf, new ExternalFileLoader("plugins/plugins.properties").openFileOutJar());
        if (conf.isEmpty())
            load(conf, PluginManager.class.getResourceAsStream("/xjars/plugins.properties"));
        File f = settingsFile();
        if (f.isFile()) {
            try {
                load(settings, new FileInputStream(f));
            } catch (IOException e) {
            }
        }
        // The TreeMap sorts the entries by key, so the menu follows key order rather than the hash
        // order of Properties.
        for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(conf).entrySet()) {
            String key = (String)e.getKey(), c = calc.getProperty(key);
            // Padding with six bars makes sure that it[0] to it[5] exist even for short values.
            // E.g. "pKa|p" gives menu text "pKa" and mnemonic "p", with empty group, group
            // mnemonic, display class and parameters.
            String[] it = (((String)e.getValue()) + "|||||| ").split("\\|", -1);
            // A calc value needs a separator character plus at least one more character; anything
            // shorter, or a key missing from calc.properties, is skipped with a message.
            if (c == null || c.length() < 2) {
                System.err.println("Tools menu: " + key + " is not a calculation of calc.properties");
                continue;
            }
            // The first character of the calc value is its own field separator, and the rest is
            // split on it, quoted so that regex characters work. E.g. ":a.B:c.jar" gives class
            // "a.B" and jar "c.jar"; "-" in either place means null.
            String[] cj = c.substring(1).split(java.util.regex.Pattern.quote(c.substring(0, 1)), -1);
            String[] item = new String[9];
            item[0] = key;
            for (int i = 0; i < 6; i++)
                item[i + 1] = it[i].trim();
            item[7] = cj[0].equals("-") ? null : cj[0];
            // A value without a second field has no jar.
            item[8] = cj.length < 2 || cj[1].equals("-") ? null : cj[1];
            items.add(item);
        }
        // With no usable item, the init verb answers null.
        return !items.isEmpty();
    }

    private void save() {
        try {
            File f = settingsFile();
            // Creates the settings directory first if it is missing.
            f.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(f);
            try {
                settings.store(os, "Parameters of the Tools menu calculations");
            } finally {
                os.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot save the calculation parameters: " + e);
        }
    }

    /**
     * Asks for the item's parameters, runs its plugin on the molecule and shows the result
     * display; failures (a missing licence among them) are shown as a message.
     */
    private void runPlugin(final Molecule mol, final String[] it, String licenseEnv) {
        // Any failure below, from the dialog to the display, ends as a warning titled with the
        // menu text.
        try {
            Properties params = new Properties();
            // A cancelled dialog ends the run before the plugin is created.
            if (!askParameters(it, params))
                return;
            CalculatorPlugin plugin = CalculatorPlugin.create(it[7], it[8]);
            // A null licence environment leaves the plugin's own value in place.
            if (licenseEnv != null)
                plugin.licenseEnvironment = licenseEnv;
            plugin.setParameters(params);
            CalculatorPluginDisplay d = displays.get(it[0]);
            if (d == null) {
                // An empty display class field falls back to the base display class.
                String dc = it[5].length() > 0 ? it[5] : CalculatorPluginDisplay.class.getName();
                // The display class is loaded through the plugin, so it may come from the plugin's
                // jar; a null answer is turned into a PluginException.
                Class c = plugin.loadClass(dc);
                if (c == null)
                    throw new PluginException("Display class not found: " + dc);
                // Instantiated by reflection through the no-arg constructor; an exception inside
                // it arrives wrapped, and the catch below unwraps it.
                d = (CalculatorPluginDisplay)c.getDeclaredConstructor().newInstance();
                d.setTitle(it[1]);
                d.parent = panel;
                displays.put(it[0], d);
            }
            // A cached display still gets this run's parameters.
            d.setParameters(params);
            // The monitor spans 0 to 2: it is set to 1 while the run lasts and to 2 when the run
            // is done.
            MProgressMonitor pm = d.getProgressMonitor(panel);
            if (pm != null)
                pm.initProgressMonitor("Running the calculation...", 0, 2);
            final CalculatorPlugin p = plugin;
            final Throwable[] failed = new Throwable[1];
            Thread t = new Thread() {
                public void run() {
                    try {
                        Calculator.runPlugin(p, mol);
                    } catch (Throwable e) {
                        failed[0] = e;
                    }
                }
            };
            t.start();
            // the monitor's dialog pops up while the run lasts; Cancel drops the result
            while (t.isAlive()) {
                // Polls every 100 ms, so the monitor is updated and its Cancel is noticed while
                // the calculation runs.
                t.join(100);
                if (pm != null && !pm.setProgressValue(1))
                    return;
            }
            if (pm != null)
                pm.setProgressValue(2);
            // The worker's failure is rethrown on this thread so that the catch reports it;
            // exceptions and errors are rethrown by separate casts.
            if (failed[0] instanceof Exception)
                throw (Exception)failed[0];
            if (failed[0] != null)
                throw (Error)failed[0];
            // Finds the panel cell whose primary molecule is this very object. With several
            // matches the last one wins; with none, icell keeps its old value.
            for (int i = 0; i < panel.getMolCount(); i++) {
                MDocument doc = panel.getDocument(i);
                if (doc != null && doc.getPrimaryMolecule() == mol)
                    d.icell = i;
            }
            d.setPlugin(plugin);
            final CalculatorPluginDisplay disp = d;
            final Exception[] err = new Exception[1];
            // The result is shown on the event thread. invokeAndWait blocks until it is shown, and
            // an exception raised there is carried back and rethrown here.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        show(it[0], disp);
                    } catch (Exception e) {
                        err[0] = e;
                    }
                }
            });
            if (err[0] != null)
                throw err[0];
        } catch (Exception e) {
            // Reflection wraps the real exception, and its cause carries the useful message.
            if (e instanceof java.lang.reflect.InvocationTargetException)
                e = (Exception)e.getCause();
            // PluginException messages are shown bare; other exceptions are shown through
            // toString, with their class name.
            String msg = e instanceof PluginException && e.getMessage() != null ? e.getMessage() : e.toString();
            panel.getErrorDisplay().warning(it[1], msg);
        }
    }

    /** Shows the parameter dialog of the item (on the event thread); false if cancelled. */
    private boolean askParameters(final String[] it, Properties params) throws Exception {
        final List<String> names = new ArrayList<String>();
        final List<JTextField> fields = new ArrayList<JTextField>();
        // Parameters are "name=default" pairs separated by ";", and a name without "=" has an
        // empty default. Each field is prefilled with the value saved under "itemkey.name", else
        // with the default. E.g. "pH=7.4;temp" gives a field pH holding 7.4 and an empty field
        // temp.
        for (StringTokenizer st = new StringTokenizer(it[6], ";"); st.hasMoreTokens();) {
            String s = st.nextToken();
            int i = s.indexOf('=');
            String name = (i < 0 ? s : s.substring(0, i)).trim();
            names.add(name);
            fields.add(new JTextField(settings.getProperty(it[0] + "." + name, i < 0 ? "" : s.substring(i + 1).trim()), 12));
        }
        // An item without parameters shows no dialog and returns true with empty params.
        if (!names.isEmpty()) {
            final int[] r = new int[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JPanel p = new JPanel(new GridLayout(0, 2, 6, 4));
                    for (int i = 0; i < names.size(); i++) {
                        p.add(new JLabel(names.get(i)));
                        p.add(fields.get(i));
                    }
                    r[0] = JOptionPane.showConfirmDialog(panel, p, it[1], JOptionPane.OK_CANCEL_OPTION,
                                                         JOptionPane.PLAIN_MESSAGE);
                }
            });
            // Cancel and closing the dialog both end the run.
            if (r[0] != JOptionPane.OK_OPTION)
                return false;
        }
        for (int i = 0; i < names.size(); i++) {
            String v = fields.get(i).getText().trim();
            // Every value is remembered, empty ones included, but only non-empty values reach the
            // plugin, so an empty field leaves the plugin's own default in force.
            settings.setProperty(it[0] + "." + names.get(i), v);
            if (v.length() > 0)
                params.setProperty(names.get(i), v);
        }
        return true;
    }

    /** Shows the display's results: in its own window, or in the item's frame. */
    private void show(String key, CalculatorPluginDisplay d) throws PluginException {
        // store runs before the remark and the result component are read.
        d.store();
        String remark = d.getRemark();
        Component c = d.getResultComponent();
        if (c instanceof Window) {
            panel.showWindow((Window)c);
        } else if (c != null) {
            // Multiple-display results reuse the item's frame; any other result gets a new frame
            // on each run.
            JFrame f = d.isMultipleDisplay() ? frames.get(key) : null;
            if (f == null) {
                f = new JFrame(d.getTitle());
                f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                if (d.isMultipleDisplay())
                    frames.put(key, f);
            }
            // The old content is removed, so a reused frame shows only this run.
            f.getContentPane().removeAll();
            f.getContentPane().add(c, BorderLayout.CENTER);
            if (remark != null)
                f.getContentPane().add(new JTextArea(remark), BorderLayout.SOUTH);
            f.pack();
            f.setLocationRelativeTo(panel);
            panel.showWindow(f);
            return;
        }
        // A remark is shown as a warning when there is no result component, and also beside a
        // window result, since only the frame branch returns early.
        if (remark != null)
            panel.getErrorDisplay().warning(d.getTitle(), remark);
    }
}
