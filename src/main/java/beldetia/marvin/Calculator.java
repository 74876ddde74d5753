/*
 * Runs configured molecule calculations from the command line. A static initializer reads a plugin
 * registry from properties resources, and main splits the arguments at plugin names into one
 * global option group and one option group per plugin. The instance run methods set the shared
 * output fields (flags, stream, separator, tags), build plugin instances and one
 * CalculatorPluginOutput per plugin, and read molecules from files, literal strings or standard
 * input. Each molecule is run through every plugin, either by a concurrent processor or
 * sequentially in single-test mode. Both paths hand consume an array of one plugin-or-failure slot
 * per plugin plus the molecule last, and consume writes a table row, SDF record or MRV molecules.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnitFactory;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.MolInputProducer;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The static part holds the plugin registry and the command-line parsing; an instance holds the
 * options and output state of one run, so each main call creates a fresh instance.
 */
public class Calculator {

    /** If true, main(String[]) shuts down all the threads created by it when it finishes. */
    public static boolean DIRECT_RUN = true;

    /**
     * Molecule property holding the 1-based input position assigned by readMol; it is the default
     * molecule ID and appears in error messages, and it is taken off the molecule before SDF
     * export, plugin setMolecule and format export so it does not leak into results.
     */
    private static final String MOLCOUNT_PROP = "_MOLCOUNT";
    /**
     * Sizes each plugin instance pool (three instances per processor), and a value of 1 selects
     * the single-threaded processor.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Printed together with the available plugin list and the examples when there are no
     * arguments, or when -h is given without any plugin name.
     */
    private static final String helptext = new StringBuffer().append(lineSep).
            append("Calculator, (C) 1998-2008 Example Chemistry Inc.").append(lineSep).
            append("version ").append(VersionInfo.MARVIN_VERSION).append(lineSep).
            append("Runs various molecule calculations: charge, pKa, logP, etc.").append(lineSep).
            append(lineSep).
            append("Usage:").append(lineSep).
            append("  cxcalc [general options] [input files/strings]").append(lineSep).
            append("       <plugin> [plugin options] [input files/strings]").append(lineSep).
            append("  cxcalc [general options] [input files]").append(lineSep).
            append("       <plugin1> [plugin1 options] [input files/strings]").append(lineSep).
            append("       <plugin2> [plugin2 options] [input files/strings]").append(lineSep).
            append("       ...").append(lineSep).
            append("").append(lineSep).
            append("").
            append("General options: ").append(lineSep).
            append("  cxcalc -h, --help              this help message,").append(lineSep).
            append("                                 list of available calculations").append(lineSep).
            append("  cxcalc <plugin> -h, --help     plugin specific help message").append(lineSep).
            append("  -o, --output <filepath>        output file path (default: stdout)").append(lineSep).
            append("  -t, --tag <tag name>           name of the SDFile tag to store the").append(lineSep).
            append("                                 calculation results, tag name prefix").append(lineSep).
            append("                                 to default tag names in case of multiple").append(lineSep).
            append("                                 plugins (default: see plugin help)").append(lineSep).
            append("  -i, --id <tag name|format>     SDFile tag that stores the molecule ID").append(lineSep).
            append("                                 if no such tag exists in the input molecule").append(lineSep).
            append("                                 then molecule ID is the molecule itself").append(lineSep).
            append("                                 converted to the specified format").append(lineSep).
            append("                                 (default: ID = molecule index)").append(lineSep).
            append("  -N, --do-not-display <i|h|ih>  do not display molecule ID and/or").append(lineSep).
            append("                                 table header (in table output form):").append(lineSep).
            append("                                 i  - no molecule ID").append(lineSep).
            append("                                 h  - no table header").append(lineSep).
            append("                                 ih - neither molecule ID nor table header").append(lineSep).
            append("  -S, --sdf-output               SDF output with results in SDF tags").append(lineSep).
            append("  -M, --mrv-output               result molecule output in MRV format").append(lineSep).
            append("                                 (if neither -S nor -M is specified then").append(lineSep).
            append("                                 plugin results are written in table form)").append(lineSep).
            append("  -g, --ignore-error             continue with next molecule on error").append(lineSep).
            append("  -v, --verbose                  print calculation warnings to the console").append(lineSep).
            toString();
    /**
     * Appended after the available plugin list in the general help.
     */
    private static final String examplestext = new StringBuffer().append(lineSep). //output by Calculator only
            append("Examples:").append(lineSep).
            append("  cxcalc mols.sdf charge").append(lineSep).
            append("  cxcalc -i smiles mols.sdf logP pKa").append(lineSep).
            append("  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3").append(lineSep).
            append("  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3").append(lineSep).
            toString();
    /**
     * Besides being default help, it works as a marker: getPluginHelpText compares a plugin's help
     * text with it by equals to decide whether to parse an option table or print the text as is.
     */
    private static final String DEFAULT_HELP_TEXT =  new StringBuffer().
            append("-h, --help             this help message").append(lineSep).
            toString();
    /**
     * Looked up both as the /xjars/ resource and as the external plugins/ file in
     * readPluginConfig.
     */
    private static final String CONFIG_FILE = "calc.properties";
    /**
     * Its value is a comma-separated list of further resource names to merge into the registry.
     */
    private static final String RCFILES_PROPKEY = "rcfiles";

    /**
     * Maps lowercased plugin name to PluginConfig; filled once when the class loads and shared by
     * every instance and static helper.
     */
    private static Hashtable plugins = null;

    static {
        try{
            // Load order is the /xjars resource, then each listed rcfile, then the external file;
            // because Properties.load replaces existing keys, a later file overrides an earlier
            // entry of the same name.
            plugins = readPluginConfig();
        }catch (PluginException e) {
            // The registry is left empty rather than null, so every name lookup simply fails and
            // main reports that no calculation name was found.
            System.err.println("Could not plugin configuration for Calculator: "+e);
            plugins = new Hashtable();
        }
    }

    /**
     * One output per plugin, index-aligned with pluginNames and tags; created by
     * CalculatorInputProducer or runSingle and read by consume, initOutput and closeOutput.
     */
    private CalculatorPluginOutput[] outputs = null;
    /**
     * True when neither -S nor -M is given, which selects the tab-separated table output.
     */
    private boolean onlyPluginOutput = true;
    private boolean sdfOutput = false;
    private boolean mrvOutput = false;
    /**
     * Both display flags start from -N and are cleared again when any plugin output is molecular
     * or stream output.
     */
    private boolean displayID = true;
    private boolean displayHeader = true;
    /**
     * A buffered file stream with -o, otherwise a buffered wrapper around standard output; every
     * output writes to it.
     */
    private PrintStream os = null;
    /**
     * Null in table mode; an SDF or MRV exporter over os otherwise, created in initOutput.
     */
    private MolExporter exporter = null;
    /**
     * Warnings gathered for all molecules; printed to standard error at the end only with -v.
     */
    private StringBuffer errors = new StringBuffer();
    /**
     * Non-null means os is a file opened here, so it is closed at the end; standard output is only
     * flushed.
     */
    private CLQ.Parameter pOut = null;
    private boolean ignoreError = false;
    private boolean verbose = false;
    /**
     * SDF tag name per plugin, used only by outputSDF.
     */
    private String[] tags = null;
    /**
     * Tab in table mode, the line separator otherwise; passed to every output and used between
     * table columns.
     */
    private String separator = null;
    /**
     * The -i value: a property name tried first, then an export format for the molecule ID.
     */
    private String idTagOrFormat = null;
    private String[] pluginNames = null;
    /**
     * Set by initOutput so the header and exporter are made once, at the first consumed result.
     */
    private boolean outputInited = false;
    /**
     * Set by -s, which is not listed in the help text; it selects runSingle instead of the
     * concurrent processor.
     */
    private boolean singleTestMode = false;

    /**
     * Returns the registry merged from all config sources; a missing source only prints a message,
     * while an unreadable one throws PluginException.
     */
    private static Hashtable readPluginConfig() throws PluginException{
        Properties prop = new Properties();
        String filename = "/xjars/"+CONFIG_FILE;
        readConfig(prop, filename);

        //this code enables adding new plugins with
        //a rcfile file listed in the jar "rcfiles" entry
        String rcFiles = (String)prop.remove(RCFILES_PROPKEY);
        // The key from the first file is removed before parsing so it is not read as a plugin
        // entry.
        if (rcFiles != null) {
            StringTokenizer st = new StringTokenizer(rcFiles, ",");
            while (st.hasMoreTokens()) {
                String filename2 = st.nextToken();
                // Class.getResourceAsStream resolves names without a leading slash relative to the
                // class's package, so the slash makes each name absolute.
                if (!filename2.startsWith("/"))
                    filename2="/"+filename2;
                readConfig(prop, filename2);
            }
        }

        //  user provided config file
        String pluginCPath = "plugins/"+CONFIG_FILE;
        // A null stream means no external file; it is skipped here without the "not found" message
        // readConfig would print.
        ExternalFileLoader efl = new ExternalFileLoader(pluginCPath);
        InputStream is = efl.openFileOutJar();

        if(null != is) readConfig(prop, is, efl.getFilename());

        return readPluginConfig(prop);
    }

    /**
     * Each value starts with its own delimiter character, followed by class, jar, group,
     * parameters, tag, description, help and example; "-" is the placeholder because
     * StringTokenizer skips empty fields. Example: key "charge" with ";a.B;-;-" gives class "a.B",
     * no jar, group "", parameters "", tag "CHARGE", description "charge calculation" and the
     * default help.
     */
    private static Hashtable readPluginConfig(Properties prop) throws PluginException{
        Hashtable plugins = new Hashtable();
        Enumeration enu = prop.propertyNames();
        while (enu.hasMoreElements()){
            String key = (String)enu.nextElement();
            String s = prop.getProperty(key);
            String cl = null;
            String jar = null;
            String group = null;
            String params = null;
            String tag = null;
            String desc = null;
            String help= null;
            String example = null;
            // The value must be non-empty because its first character becomes the delimiter.
            String delim = String.valueOf(s.charAt(0));
            StringTokenizer st = new StringTokenizer(s, delim);
            if (st.hasMoreTokens()){
                cl = st.nextToken();
                if (cl.equals("-")) cl = null;
                if (st.hasMoreTokens()){
                    jar = st.nextToken();
                    if (jar.equals("-")) jar = null;
                    if (st.hasMoreTokens()){
                        group = st.nextToken();
                        // A "-" group becomes the empty group, which the plugin list prints first.
                        if (group.equals("-")) group = "";
                    }
                    if (st.hasMoreTokens()){
                        params = st.nextToken();
                        if (params.equals("-")) params = "";
                        if (st.hasMoreTokens()){
                            tag = st.nextToken();
                            if (st.hasMoreTokens()){
                                desc = st.nextToken();
                                if (st.hasMoreTokens()){
                                    help = st.nextToken();
                                    // A blank or "-" help field falls back to the default so
                                    // getPluginHelpText prints only the -h line.
                                    if ((help.trim().length() == 0)||(help.equals("-")))
                                        help = DEFAULT_HELP_TEXT;
                                    if (st.hasMoreTokens()){
                                        example = st.nextToken();
                                    }
                                } else help = DEFAULT_HELP_TEXT;
                            } else desc = key+" calculation";
                        } else tag = key.toUpperCase();
                    } else params = "";
                }
            }
            // The nested branches fill defaults only on some paths, so these lines set every field
            // an early-ending entry left null.
            if (group == null) group = "";
            if (params == null) params = "";
            if (tag == null) tag = key.toUpperCase();
            if (desc == null) desc = key+" calculation";
            if (help == null) help = DEFAULT_HELP_TEXT;
            // At least a class or a jar is required, since both are handed to
            // CalculatorPlugin.create.
            if ((cl == null) && (jar == null))
                throw new PluginException("No class for plugin: " + key);

            PluginConfig config = new PluginConfig(key, cl, jar, group, params, tag, desc, help, example);
            // The key is lowercased to match the lowercased command-line names, while config.name
            // keeps the original case for help text.
            plugins.put(key.toLowerCase(), config);
        }
        return plugins;
    }

    /**
     * Resource names resolve through the PluginManager class rather than this one.
     */
    private static void readConfig(Properties props, String filename) throws PluginException{
        Class pmClazz = PluginManager.class;
        InputStream is = pmClazz.getResourceAsStream(filename);
        readConfig(props, is, filename);
    }

    /**
     * Merges into props, so keys from later calls override earlier ones; the stream is always
     * closed, and a null stream only prints a warning.
     */
    private static void readConfig(Properties props, InputStream is, String filename) throws PluginException{
        if (is != null){
            try{
                props.load(new BufferedInputStream(is));
            }catch(IOException e){
                throw new PluginException("Could not load config file: "+filename);
            }finally{
                try{
                    is.close();
                }catch(IOException e){
                    // nothing more to do with this stream
                }
            }
        }else{
            System.err.println("Config file not found: "+filename);
        }
    }

    /**
     * Builds the -h text of one plugin. Its help field is a ';'-separated list of "options=text"
     * items, where text may hold '\n' for extra lines, laid out as an aligned two-column table.
     */
    private static String getPluginHelpText(PluginConfig config){
        StringBuffer buf = new StringBuffer();
        buf.append(lineSep);
        buf.append("Calculator plugin: ").append(config.name).append(".").append(lineSep).append(lineSep);
        buf.append(config.description).append(lineSep).append(lineSep);
        buf.append("Usage:").append(lineSep);
        buf.append("  cxcalc [general options] [input files/strings] ").
                append(config.name).append(lineSep).
                append('[').append(config.name).append(" options] [input files/strings]").
                append(lineSep);
        buf.append(lineSep);
        buf.append(config.name).append(" options: ").append(lineSep);

        // Only a plugin-specific help text is parsed; the default text is printed as a single
        // indented line.
        if ( ! config.helptext.equals(DEFAULT_HELP_TEXT) ){
            StringTokenizer st = new StringTokenizer(config.helptext, ";");
            // One extra row for the built-in -h entry, which always comes first.
            int count = st.countTokens() + 1;
            String[] cmds = new String[count];
            String[] texts = new String[count];
            cmds[0] = "-h, --help";
            texts[0] = "this help message";
            int idx = 1;
            int maxLen = 0;

            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                int cInd = str.indexOf('=');
                cmds[idx] = str.substring(0, cInd);
                texts[idx] = str.substring(cInd+1);
                maxLen = Math.max(cInd, maxLen);
                idx++;
            }
            // Column width is the longest option text from the config plus two spaces. Example:
            // "-p, --precision" (15) and "-t, --type" (10) give 17, so "-h, --help" is padded with
            // 7 spaces and continuation lines get 19 spaces of indentation.
            maxLen += 2;
            StringBuffer sb = new StringBuffer("  ");
            for (int i = 0; i < maxLen; i++)
                sb.append(' ');
            String spc = new String(sb);
            for (int i = 0; i < count; i++) {
                buf.append("  ").append(cmds[i]);
                for (int j = maxLen - cmds[i].length(); j > 0; j--)
                    buf.append(" ");
                int n = 0;
                st = new StringTokenizer(texts[i], "\n");
                while (st.hasMoreTokens()) {
                    // The first line of a text follows its option; each further line is indented
                    // by spc to stay in the text column.
                    if (n++ > 0)
                        buf.append(spc);
                    buf.append(st.nextToken()).append(lineSep);
                }
            }
            buf.append(lineSep).
                    append("Multiple values for the same parameter").append(lineSep).
                    append("should be separated by commas (',' without space).").append(lineSep);
        } else buf.append("  ").append(config.helptext);

        // Example text is optional and printed only when the config entry had an eighth field.
        if(config.exampletext != null){
            buf.append(lineSep).append("Example:").append(lineSep);
            buf.append("  ").append(config.exampletext).append(lineSep);
        }

        return new String(buf);
    }

    /**
     * Lists plugin names by group: the empty group first, other groups alphabetically, and the
     * first group starting with '>' moved last and printed without that character; names in a
     * group are comma-joined and wrapped near 72 columns.
     */
    private static String getAvailablePluginsHelpText(Hashtable plugs) throws PluginException{
        StringBuffer buf = new StringBuffer();
        buf.append(lineSep).append("Available calculations:");
        int size = plugs.size();
        ArrayList keys = new ArrayList(size);
        keys.addAll(plugs.keySet());
        // Sorting keys first keeps every group's name list alphabetical, since names are appended
        // in this order.
        Collections.sort(keys);

        //sort groups
        ArrayList groups = new ArrayList();
        // Maps group name to its list of plugin names; groups holds the names in print order.
        HashMap groupPlugins = new HashMap();
        PluginConfig cfg;
        String group;
        // The empty group always exists, so its heading line is printed even when no ungrouped
        // plugin exists.
        groups.add("");
        groupPlugins.put("", new ArrayList());
        for(int i=0; i<size; i++){
            String key = ((String)keys.get(i)).toLowerCase();
            cfg = (PluginConfig)plugs.get(key);
            group = cfg.group;
            if(group.equals("")){
                ((ArrayList)groupPlugins.get("")).add(key);
            }else if(groupPlugins.containsKey(group)){
                ((ArrayList)groupPlugins.get(group)).add(key);
            }else{
                groups.add(group);
                groupPlugins.put(group, new ArrayList());
                ((ArrayList)groupPlugins.get(group)).add(key);
            }
        }
        // '>' sorts before letters, so such a group lands early; example: "", ">Other", "Charge"
        // sorts in that order and becomes "", "Charge", ">Other" after the move below.
        Collections.sort(groups);

        //move the first group started with '>' last
        ListIterator lit;
        String elem = null;
        lit = groups.listIterator();
        // The condition is tested before next, so the loop stops right after returning the first
        // '>' element, which lets lit.remove drop exactly that element; without such an element
        // elem ends as the last group and nothing moves.
        while(lit.hasNext() && (elem == null || !elem.startsWith(">"))){
            elem = (String)lit.next();
        }
        if(elem != null && elem.startsWith(">")){
            lit.remove();
            groups.add(elem);
        }
        lit = groups.listIterator();

        while(lit.hasNext()){
            group = (String)lit.next();

            if(group.startsWith(">")){
                buf.append(lineSep).append(group.substring(1))
                    .append(lineSep).append("  ");
            }else{
                buf.append(lineSep).append(group)
                    .append(lineSep).append("  ");
            }

            //print the plugins of the group
            int lines = 1;
            // lines marks the first name of the group, which gets no leading comma; left is the
            // running line width.
            int left = 0;
            ArrayList plugins = (ArrayList)groupPlugins.get(group);
            int psize = plugins.size();
            for(int k=0; k<psize; k++){
                elem = (String)plugins.get(k);
                if (lines == 1) {
                    lines = 0;
                } else {
                    left += 2;
                    buf.append(", ");
                }
                left += elem.length();
                // The ", " has already been appended, so it stays at the end of the previous line
                // and the wrapped line starts with two spaces and the name.
                if ( left > 72) {
                    buf.append(lineSep).append("  ");
                    left = 2+elem.length();
                }
                buf.append(elem);
            }
            buf.append(lineSep);
        }

        return new String(buf);
    }

    /**
     * Returns the argument positions that are plugin names, compared case-insensitively. The first
     * name is skipped when it follows a global option that takes a value; later names are skipped
     * when they follow any argument starting with '-'. Example: "-t logp mols.sdf logp -p 3"
     * yields only index 3, since the first "logp" is the tag value.
     */
    private static int[] getPluginNameIndices(String[] args, Hashtable plugins){
        int[] indices = new int[args.length];
        int data = 0;
        String arg;
        String before = "";
        for (int i = 0; i < args.length; i++){
            arg = args[i].toLowerCase();
            if(plugins.containsKey(arg)){
                // After the first name, a preceding "-x" is taken as a plugin option whose value
                // happens to equal a plugin name.
                if((data==0 && !isCxcalcParamWithArg(before)) ||
                   (data>0 && !before.startsWith("-")))
                    indices[data++] = i;
            }
            before = arg;
        }
        int[] indices2 = new int[data];
        System.arraycopy(indices, 0, indices2, 0, data);
        return indices2;
    }

    /**
     * Arguments are lowercased before this check, so "-N" arrives as "-n"; the flag-only options
     * -S, -M, -g and -v are absent because they take no value.
     */
    private static boolean isCxcalcParamWithArg(String s){
        return s.equals("-o") || s.equals("--output") ||
                s.equals("-t") || s.equals("--tag") ||
                s.equals("-i") || s.equals("--id") ||
                s.equals("-n") || s.equals("--do-not-display");
    }

    /**
     * Each row is abbreviation, long name, default. The value is the option's argument when given,
     * "true" when the option appears bare, the default otherwise; with no default and no option
     * the key is left out. Keys are the long names, and a null table gives empty properties.
     */
    private static Properties getPluginParams(String[][] parameters, CLQ clq) throws PluginException{
        Properties params = new Properties();
        String optName, optAbbr, optDefault, val;
        CLQ.Parameter p;

        if(parameters == null)
            return params;

        for(int i=0; i<parameters.length; i++){
            optAbbr = parameters[i][0];
            optName = parameters[i][1];
            optDefault = parameters[i][2];
            String limitedTo = null;
            // A boolean default restricts accepted values to true or false; other options are not
            // restricted here.
            if ("false".equalsIgnoreCase(optDefault) || "true".equalsIgnoreCase(optDefault))
                limitedTo = "true|false";
            try {
                p = clq.lookup("-"+optAbbr, "--"+optName, "", 2, false, false, limitedTo);
                val = null;
                // lookup marks the matched arguments as used, which keeps them out of the input
                // list collected later by notUsed.
                if(p != null){
                    if(0 < p.size())
                        val = p.getString();
                    else
                        val = "true";
                }else
                    val = optDefault;

                if(val != null)
                    params.put(optName, val);
            } catch (ArgumentException e) {
                throw new PluginException(e);
            }
        }

        return params;
    }

    private static CalculatorPlugin getPlugin(String cl, String jar) throws PluginException{
        return CalculatorPlugin.create(cl, jar);
    }

    //wrapper to the CalculatorPlugin.create() method
    //can be used from other ready Java codes
    public static CalculatorPluginOutput getPluginOutput(String name, String params, boolean isTable) throws PluginException{
        // Public helper for code outside the command line: the parameter string is split on
        // whitespace into an argument array and parsed like one plugin's options. Example:
        // ("logP", "-p 3", true) looks up key "logp" and parses ["-p", "3"].
        String key = name.toLowerCase();
        PluginConfig config = (PluginConfig)plugins.get(key);

        if (config == null)
            throw new PluginException("No plugin found with name: " + key);

        if (params == null)
            params = "";

        // A null or blank string gives an empty array, so every option takes its default.
        StringTokenizer st = new StringTokenizer(params, " \t\r\n");
        String[] ar = new String[st.countTokens()];
        int c=0;
        while (st.hasMoreTokens())
            ar[c++] = st.nextToken();
        CLQ clq = new CLQ(ar, null);

        Properties props = getPluginParams(config.getParameterData(), clq);
        CalculatorPlugin plugin = getPlugin(config.cl, config.jar);

        CalculatorPluginOutput output = getPluginOutput(plugin, isTable);
        output.setPlugin(plugin);
        // Columns are always tab-separated here, whatever the caller's later output mode.
        output.setSeparator("\t");
        output.setParameters(props);
        return output;
    }

    /**
     * For table output a class named after the plugin class plus "Output" is loaded through the
     * plugin; when that gives null, or for SDF output, the base output class is used. The class
     * needs an accessible no-argument constructor, and every reflective failure is wrapped in
     * PluginException.
     */
    private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin plugin, boolean isTable) throws PluginException {
        Class clazz = null;
        //try to load the plugin specific output subclass
        if (isTable)
            clazz = plugin.loadClass(plugin.getClass().getName() + "Output");
        if (clazz == null)
            clazz = CalculatorPluginOutput.class;
        try {
            return (CalculatorPluginOutput)(clazz.newInstance());
        } catch (InstantiationException e) {
            throw new PluginException(e);
        } catch (IllegalAccessException e) {
            throw new PluginException(e);
        } catch (SecurityException e) {
            throw new PluginException(e);
        } catch (ClassCastException e) {
            throw new PluginException(e);
        }
    }

    //wrapper to CalculatorPluginOutput.getSpecResult() method
    //can be used from other ready Java codes
    public static double getPluginSpecResult(String name, Molecule mol, String spec) throws PluginException{
        // Uses the table-form output with no parameters set, and returns the value getSpecResult
        // computes for the given spec.
        String key = name.toLowerCase();
        PluginConfig config = (PluginConfig)plugins.get(key);
        if (config == null)
            throw new PluginException("No plugin found with name: " + key);

        CalculatorPlugin plugin = getPlugin(config.cl, config.jar);
        // true selects the plugin-specific output class when one exists.
        CalculatorPluginOutput output = getPluginOutput(plugin, true);
        output.setPlugin(plugin);
        return output.getSpecResult(mol, spec);
    }

    /**
     * The id is used only in the error message.
     */
    private void write(Molecule mol, String id) throws MolExportException, IOException{
        try{
            exporter.write(mol);
        }catch (MolExportException e){
            // Export errors are swallowed only with -g; IOException always propagates.
            if(!ignoreError) throw e;
            System.err.println("Error writing molecule: "+id);
            System.err.println(e);
        }
    }

    /**
     * checkMolecule can reject the molecule before any state is set; a false from run becomes a
     * PluginException carrying the plugin's own message. On success the plugin keeps the results,
     * which the output later reads.
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException{
        plugin.checkMolecule(mol);
        // The counter is removed while the plugin copies the molecule, so its result molecules do
        // not carry it, and put back afterwards (as getMolID does).
        String count = mol.getProperty(MOLCOUNT_PROP);
        try {
            mol.setProperty(MOLCOUNT_PROP, null);
            plugin.setMolecule(mol);
        } finally {
            // Restoring in finally keeps the counter on the molecule even when setMolecule throws,
            // so later output can still name it.
            mol.setProperty(MOLCOUNT_PROP, count);
        }
        if(!plugin.run())
            throw new PluginException(plugin.getResultMessage());
    }

    /**
     * Reads the global options into the instance fields, opens the output stream and builds
     * importers, then hands off to the pipeline. These fields must be set before the pipeline
     * starts, because the output objects created there copy separator, os and sdfOutput.
     */
    private void run(CLQ global, CLQ[] locals, String[] names) throws Exception{
        pluginNames = names;
        int count = locals.length;

        os = null;

        //these outputs are for the global arguments
        CLQ.Parameter p = global.lookup("-N", "--do-not-display", "", 2, false, false);
        displayID = true;
        displayHeader = true;
        if(p != null){
            String value = p.getString().toLowerCase();
            if (value.indexOf("i") != -1)
                displayID = false;
            if (value.indexOf("h") != -1)
                displayHeader = false;
        }
        singleTestMode = (global.lookup("-s", "--single-test-mode", "", 1, false, false) != null);

        sdfOutput = (global.lookup("-S", "--sdf-output", "", 1, false, false) != null);
        mrvOutput = (global.lookup("-M", "--mrv-output", "", 1, false, false) != null);
        // Returns before opening any stream, so nothing is written.
        if(sdfOutput && mrvOutput){
            System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
            return;
        }
        // The table mode also decides the separator and whether an exporter is created later.
        onlyPluginOutput = (!sdfOutput && !mrvOutput);
        verbose = (global.lookup("-v", "--verbose", "", 1, false, false) != null);
        ignoreError = (global.lookup("-g", "--ignore-error", "", 1, false, false) != null);
        // With one plugin the tag is used as is; with several it prefixes each config tag, so "-t
        // my" with default-tagged logd and logp gives "myLOGD" and "myLOGP".
        p = global.lookup("-t", "--tag", "", 2, false, false);
        tags = new String[count];
        if (p != null){
            String tag = p.getString();
            if (count == 1)
                tags[0] = tag;
            else{
                for (int i = 0; i < count; i++){
                    PluginConfig config = (PluginConfig)plugins.get(names[i]);
                    tags[i] = tag + config.tag;
                }
            }
        }else {
            for (int i = 0; i < count; i++){
                PluginConfig config = (PluginConfig)plugins.get(names[i]);
                tags[i] = config.tag;
            }
        }
        p = global.lookup("-i", "--id", "", 2, false, false);
        if (p != null)
            idTagOrFormat = p.getString();

        // In SDF and MRV mode multiple values in one result are joined by line breaks instead of
        // tabs.
        separator = (onlyPluginOutput)? "\t"  : lineSep;
        pOut = global.lookup("-o", "--output", "", 2, false, false);
        // FileOutputStream creates or truncates the file at once, before any input is read.
        if (pOut != null)
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(pOut.getString())));
        else
            os = new PrintStream(new BufferedOutputStream(System.out));

        Vector importers = new Vector();
        try {
            PluginConfig[] pconfigs = new PluginConfig[count];
            Properties[] props = new Properties[count];
            // All plugin options are parsed before inputs are collected; besides failing early on
            // a bad option, this marks option arguments as used so notUsed below returns only
            // input arguments.
            for(int i=0; i<count; i++){
                pconfigs[i] = (PluginConfig)plugins.get(names[i]);
                props[i] = getPluginParams(pconfigs[i].getParameterData(), locals[i]);
            }

            MolImporter importer;
            String file;
            CLQ clq = global;
            int i = 0;
            // Every argument not consumed by a lookup is an input, scanned first in the global
            // group and then in each plugin's group, so inputs may appear anywhere on the command
            // line.
            do{
                while ((file = clq.notUsed()) != null){
                    // An argument that is not a file name or URL is parsed as molecule data
                    // itself.
                    if (MFileFormatUtil.isURLOrFileName(file))
                        importer = new MolImporter(file);
                    else
                        importer = new MolImporter(new ByteArrayInputStream(file.getBytes()));
                    importers.addElement(importer);
                }
                clq = (i < locals.length)? locals[i++] : null;
            } while(clq != null);
            MolImporter[] mimp;
            // With no input arguments molecules are read from standard input.
            if (importers.isEmpty())
                mimp = new MolImporter[]{new MolImporter(System.in)};
            else {
                int size = importers.size();
                mimp = new MolImporter[size];
                for (int j = 0; j < size; j++)
                    mimp[j] = (MolImporter)importers.elementAt(j);
            }

            run(pconfigs, props, mimp);
        } catch (Exception e) {
            for (int j = 0; j < importers.size(); j++)
                ((MolImporter)importers.elementAt(j)).close();
            if (pOut != null) os.close();
            throw e;
        }
    }

    /**
     * Runs the concurrent pipeline unless single-test mode is on. Every consumed result returns
     * its plugin instances to the producer pools; the processor, importers and outputs are
     * released in finally, also when consume throws.
     */
    private void run(PluginConfig[] pconfigs, Properties[] props, MolImporter[] mimp) throws Exception{
        if(singleTestMode){
            runSingle(pconfigs, props, mimp);
            return;
        }
        // Each plugin gets a pool of 3*CPU_COUNT pre-built instances.
        CalculatorInputProducer producer = new CalculatorInputProducer(pconfigs, props, 3*CPU_COUNT, mimp);
        WorkUnitFactory factory = new CalculatorWorkUnitFactory(pconfigs.length);
        // 1: multi-threaded processor, 2: single-threaded processor
        int type = ((CPU_COUNT == 1) || ! producer.isMultiThreadedRunEnabed()) ? 2 : 1;
        // Type 2 (single-threaded) is chosen on one processor or when any plugin disallows
        // multi-threaded runs; otherwise type 1.
        ConcurrentProcessor processor = ConcurrentProcessors.create(type, producer, factory);

        processor.start();

        try {
            while (processor.hasNext()) {
                // consume returns the plugin instances of this molecule in plugin order, matching
                // the producer order for reuse.
                producer.reuse((CalculatorPlugin[]) consume(processor.getNext()));
            }
        } finally{
            processor.cleanup();
            for(int i=0; i<mimp.length; i++){
                mimp[i].close();
            }
            closeOutput();
        }
    }

    /**
     * Sequential path in the calling thread, with one plugin instance per plugin reused for every
     * molecule. It builds the same result array as the concurrent path, so consume handles both
     * alike.
     */
    private void runSingle(PluginConfig[] pconfigs, Properties[] props, MolImporter[] mimp) throws Exception{
        int cnt = pconfigs.length;
        CalculatorPlugin[] plugins = new CalculatorPlugin[cnt];
        outputs = new CalculatorPluginOutput[cnt];
        for(int i=0; i<cnt; i++){
            // Output setup mirrors CalculatorInputProducer: output parameters go to the plugin,
            // and the plugin's result types define the output columns.
            plugins[i] = CalculatorPlugin.create(pconfigs[i].cl, pconfigs[i].jar);
            outputs[i] = getPluginOutput(plugins[i], !sdfOutput);
            outputs[i].setParameters(props[i]);
            outputs[i].setSeparator(separator);
            outputs[i].setOutputStream(os);
            plugins[i].setParameters(outputs[i].getPluginParameters());
            outputs[i].setOutputParameters(plugins[i].getResultTypes());

            // Molecular or stream output turns off both the ID column and the header for the whole
            // run.
            if(outputs[i].isMolecular() || outputs[i].isStreamOutput()){
                displayID = false;
                displayHeader = false;
            }
        }
        // The last slot holds the molecule, following the layout consume expects.
        Object[] result = new Object[plugins.length+1];
        Molecule mol;
        CalculatorMolInputProducer producer = new CalculatorMolInputProducer(mimp);

        try {
            while(producer.hasNext()){
                mol = (Molecule)producer.getNext();
                for(int i=0; i<plugins.length; i++){
                    // A failure of one plugin is kept in its slot, so the other plugins still run
                    // on this molecule and consume reports each failure separately.
                    try{
                        runPlugin(plugins[i], mol);
                        result[i] = plugins[i];
                    }catch (Exception e) {
                        result[i] = new PluginExecutionException(plugins[i], e);
                    }
                }
                // The array is reused for the next molecule, which works because consume finishes
                // with it before returning.
                result[plugins.length] = mol;
                consume(result);
            }
        } finally{
            for(int i=0; i<mimp.length; i++){
                mimp[i].close();
            }
            closeOutput();
        }
    }

    /**
     * Builds one composite work unit per worker: a reusable plugin unit for each plugin plus a
     * final pass-through unit for the molecule, in the same order as CalculatorWorkUnit.setInput
     * distributes inputs.
     */
    static class CalculatorWorkUnitFactory implements WorkUnitFactory {
        private ReusablePluginWorkUnitFactory factory = new ReusablePluginWorkUnitFactory();
        private int count = 0;

        public CalculatorWorkUnitFactory(int count) {
            this.count = count;
        }

        /* (non-Javadoc)
         * @see beldetia.util.concurrent.WorkUnitFactory#createWorkUnit()
         */
        public WorkUnit createWorkUnit() throws Exception {
            // count+1 slots, the last one for the molecule.
            WorkUnit[] workunits = new WorkUnit[count+1];
            for (int i = 0; i < count; i++) {
                workunits[i] = factory.createWorkUnit();
            }
            workunits[count] = new SimpleWorkUnit();
            return new CalculatorWorkUnit(workunits);
        }

    }

    /**
     * Work unit whose call returns its input unchanged, so the molecule reaches the result array
     * next to the plugin results.
     */
    static class SimpleWorkUnit implements WorkUnit {

        private Object input = null;

        /*  (non-Javadoc)
         * @see beldetia.util.concurrent.WorkUnit#setInput(java.lang.Object)
         */
        public void setInput(Object input) throws ExecutionException {
            this.input = input;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        public Object call() throws Exception {
            return input;
        }

    }

    /**
     * Spreads one composite input across its parts. Example with two plugins: inputs {p0, p1, m}
     * give the units {p0, m}, {p1, m} and m.
     */
    static class CalculatorWorkUnit extends CompositeWorkUnit {

        public CalculatorWorkUnit(WorkUnit[] workunits) {
            super(workunits);
        }

        /* (non-Javadoc)
         * @see beldetia.util.concurrent.WorkUnit#setInput(java.lang.Object)
         */
        public void setInput(Object input) throws ExecutionException {
            Object[] inputs = (Object[]) input;
            // The molecule always sits in the last input slot, as laid out by
            // CalculatorInputProducer.
            int molInputIdx = workUnits.length-1;
            Object molInput = inputs[molInputIdx];
            for (int i = 0; i < molInputIdx; i++) {
                workUnits[i].setInput(new Object[] {inputs[i], molInput});
            }
            workUnits[molInputIdx].setInput(molInput);
        }

    }

    /**
     * Pool of plugin instances for one plugin, seeded with the pre-built instances; createInput
     * builds another with the same class, jar and parameters when the base class asks for one.
     */
    class PluginInputProducer extends ReusableInputProducer {

        private String cl = null;
        private String jar = null;
        private Properties params = null;

        public PluginInputProducer(Object[] objs, String cl, String jar, Properties params) {
            super(objs);
            this.cl = cl;
            this.jar = jar;
            this.params = params;
        }

        protected Object createInput() {
            try {
                CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);
                plugin.setParameters(params);
                return plugin;
            } catch (PluginException e) {
                // A creation failure yields null instead of an exception.
                return null;
            }
        }

    }

    /**
     * Composite producer with one PluginInputProducer per plugin and the molecule producer last.
     * Its constructor writes the enclosing run's outputs and display flags, so it must be created
     * after the global options are read.
     */
    class CalculatorInputProducer extends CompositeInputProducer {

        private boolean multiThreadedRunEnabled = true;

        CalculatorInputProducer(PluginConfig[] pconfigs, Properties[] props, int size, MolImporter[] mimp) throws PluginException, IOException {
            outputs = new CalculatorPluginOutput[pconfigs.length];
            InputProducer[] producers = new InputProducer[pconfigs.length+1];
            for (int i = 0; i < pconfigs.length; i++) {
                CalculatorPlugin[] plugins = new CalculatorPlugin[size];
                for (int j = 0; j < size; j++) {
                    plugins[j] = CalculatorPlugin.create(pconfigs[i].cl, pconfigs[i].jar);
                }
                // Multi-threaded running stays enabled only if the first instance of every plugin
                // allows it.
                multiThreadedRunEnabled &= plugins[0].isMultiThreadedRunEnabled();
                // The first instance of each pool stands for all of them: it selects the output
                // class and its result types define the output columns.
                outputs[i] = getPluginOutput(plugins[0], !sdfOutput);
                outputs[i].setParameters(props[i]);
                Properties pparams = outputs[i].getPluginParameters();
                outputs[i].setSeparator(separator);
                outputs[i].setOutputStream(os);
                // All instances of a pool share one parameter set, so any instance can serve any
                // molecule.
                for (int j = 0; j < size; j++) {
                    plugins[j].setParameters(pparams);
                }
                outputs[i].setOutputParameters(plugins[0].getResultTypes());
                if(outputs[i].isMolecular() || outputs[i].isStreamOutput()){
                    displayID = false;
                    displayHeader = false;
                }
                producers[i] = new PluginInputProducer(plugins, pconfigs[i].cl, pconfigs[i].jar, pparams);
            }
            // The molecule producer comes last, matching the molecule slot in the work unit input.
            producers[pconfigs.length] = new CalculatorMolInputProducer(mimp);
            setInputProducers(producers);
        }

        /**
         * inputs has one entry per plugin, so the molecule producer at the last index is never
         * asked to reuse anything.
         */
        public void reuse(CalculatorPlugin[] inputs) {
            for (int i = 0; i < inputs.length; i++) {
                ((ReusableInputProducer)inputProducers[i]).reuse(inputs[i]);
            }
        }

        boolean isMultiThreadedRunEnabed() {
            return multiThreadedRunEnabled;
        }

    }

    /**
     * Reads molecules in importer order and numbers them 1, 2, 3... in the count property. With -g
     * a molecule that fails to read is skipped after logging and reading goes on.
     */
    class CalculatorMolInputProducer extends MolInputProducer {

        /**
         * Counts successful and failed reads alike, so the numbers match input positions.
         */
        private int inMolCount = 0;

        public CalculatorMolInputProducer(MolImporter[] mimp) {
            super(mimp);
        }

        protected Molecule read(MolImporter mimp) throws IOException {
            if (!ignoreError) {
                return readMol(mimp);
            }
            // Each failure is already logged by readMol; the loop ends when a read succeeds or
            // returns null.
            while (true) {
                try{
                    return readMol(mimp);
                } catch(IOException e){
                    //ignore error (already logged) and continue
                }
            }
        }

        private Molecule readMol(MolImporter mimp) throws IOException {
            Molecule mol = null;
            try{
                mol = mimp.read();
            } catch (IOException e) {
                // The counter also advances on failure, so the message names the position of the
                // bad molecule.
                inMolCount++;
                System.err.println("Error reading molecule: "+inMolCount);
                System.err.println(e);
                throw(e);
            }
            // null means the importer has no more molecules, and it is returned unchanged.
            if (mol != null) {
                inMolCount++;
                mol.setProperty(MOLCOUNT_PROP, String.valueOf(inMolCount));
            }

            return mol;
        }

    }

    /**
     * Called once, at the first consumed result, when outputs already exist. It creates the SDF or
     * MRV exporter over os, or in table mode prints the header: "id" or the -i value, then each
     * output's header, joined by the separator. Example: "-i smiles" with two plugins gives
     * "smiles", a tab, header 1, a tab, header 2.
     */
    private void initOutput() throws Exception{
        exporter = (onlyPluginOutput)? null :
                    (sdfOutput)? new MolExporter(os, "sdf") : 
                                 new MolExporter(os, "mrv");
        if(onlyPluginOutput && displayHeader){
            StringBuffer sb = new StringBuffer();
            if(displayID){
                sb.append((idTagOrFormat != null)? idTagOrFormat : "id");
                sb.append(separator);
            }
            for (int i = 0; i < outputs.length; i++) {
                if (i > 0)
                    sb.append(separator);
                sb.append(outputs[i].getHeader());
            }
            os.println(new String(sb));
        }
        outputInited = true;
    }

    /**
     * Closes every plugin output, then the exporter, or in table mode flushes os and closes it
     * only when it is a file; collected warnings are printed only with -v.
     */
    private void closeOutput() throws Exception{
        for (int i = 0; i < outputs.length; i++) {
            outputs[i].close();
        }
        if (exporter != null){
            exporter.close();
        }else{
            os.flush();
            if(pOut != null) os.close();
        }

        if(verbose && errors.length() > 0){
            System.err.println();
            System.err.println("Calculation warnings:");
            System.err.println(new String(errors));
        }
    }

    /**
     * Gets the displayed molecule ID: the property named by -i if present, else the molecule
     * exported in the -i format, else the input counter. Example: "-i smiles" on a molecule
     * without a "smiles" property exports it to that format; if export fails, the counter is used
     * and a warning is recorded. Without -i the counter is the ID.
     */
    private String getMolID(Molecule mol){
        String id = null;
        if(idTagOrFormat != null){
            id = mol.getProperty(idTagOrFormat);
            if(id == null){
                // The counter is kept so it can be restored in finally and used as the fallback
                // ID.
                String count = mol.getProperty(MOLCOUNT_PROP);
                try {
                    // The counter property is removed first so the exported ID text does not carry
                    // it, and put back afterwards.
                    mol.setProperty(MOLCOUNT_PROP, null);
                    id = mol.exportToFormat(idTagOrFormat).trim();
                } catch (MolExportException me) {
                    id = count;
                    errors.append(lineSep).append(id).
                        append(":\tCould not determine molecule ID - ").
                        append(me);
                } finally {
                    mol.setProperty(MOLCOUNT_PROP, count);
                }
            }
        } else id = mol.getProperty(MOLCOUNT_PROP);
        return id;
    }

    /**
     * Unpacks one result array: each output gets its plugin, and for a failed slot also the cause,
     * then the molecule is written in the selected mode. The finally block clears the outputs so
     * they hold nothing between molecules. Returns the plugin instances, failed ones included, for
     * pool reuse.
     */
    private CalculatorPlugin[] consume(Object result) throws Exception{
        Object[] res = (Object[])result;
        int size = res.length-1;
        Molecule mol = (Molecule)res[size];
        CalculatorPlugin[] plugs = new CalculatorPlugin[size];

        for (int i = 0; i < size; i++) {
            if(res[i] instanceof CalculatorPlugin){
                plugs[i] = (CalculatorPlugin)res[i];
            }else{
                // The failed plugin instance is still returned, so pool sizes stay the same.
                PluginExecutionException pe = (PluginExecutionException)res[i];
                plugs[i] = pe.getPlugin();
                outputs[i].setThrowable(pe.getCause());
            }
            outputs[i].setPlugin(plugs[i]);
        }
        try{
            // Output setup waits for the first result because the outputs and display flags are
            // final only by then.
            if(!outputInited){
                initOutput();
            }
            if (onlyPluginOutput) {
                outputOnlyPlugin(mol);
            } else if (sdfOutput) {
                outputSDF(mol);
            } else {
                outputMRV(mol);
            }
        }finally{
            for (int i = 0; i < size; i++) {
                outputs[i].setPlugin(null);
                outputs[i].setThrowable(null);
            }
        }

        return plugs;
    }

    /**
     * Writes one table row: the ID when shown, then one cell per plugin. A PluginException records
     * a warning and leaves that cell empty. Other errors are logged; without -g they are rethrown
     * as ExecutionException, with -g the cell reads "name:FAILED".
     */
    private void outputOnlyPlugin(Molecule mol) throws Exception{
        String out;
        StringBuffer sb = new StringBuffer();
        if(displayID){
            String id = getMolID(mol);
            sb.append(id).append(separator);
        }
        try{
            for (int i = 0; i < outputs.length; i++) {
                if (i > 0)
                    sb.append(separator);
                try{
                    out = getResult(outputs[i], mol);
                    outputRemarks(mol, pluginNames[i], outputs[i]);
                }catch(PluginException pe){
                    outputPluginError(mol, pluginNames[i], pe);
                    // The separator is already appended, so skipping the cell still keeps the
                    // column positions of later plugins.
                    continue;
                }catch(Throwable t){
                    outputError(mol, pluginNames[i], t);
                    if(!ignoreError) throw new ExecutionException(t);
                    out = pluginNames[i]+":FAILED";
                }
                sb.append(out);
            }
        }finally{
            // A partial row is still printed when a plugin error is rethrown.
            if (sb.length() > 0)
                os.println(new String(sb));

            // Standard output is flushed after every row so results show up as they are computed;
            // a file is flushed at close.
            if(pOut == null){
                os.flush();
            }
        }
    }

    /**
     * Stores each plugin result in the molecule under that plugin's tag and writes the molecule. A
     * PluginException leaves the tag unset; other errors store "FAILED" with -g and are rethrown
     * otherwise.
     */
    private void outputSDF(Molecule mol) throws Exception{
        String out;
        for (int i = 0; i < outputs.length; i++) {
            try{
                out = getResult(outputs[i], mol);
                outputRemarks(mol, pluginNames[i], outputs[i]);
            }catch(PluginException pe){
                outputPluginError(mol, pluginNames[i], pe);
                continue;
            }catch(Throwable t){
                outputError(mol, pluginNames[i], t);
                if(ignoreError) out = "FAILED";
                else throw new ExecutionException(t);
            }
            mol.setProperty(tags[i], out);
        }
        // A molecule of dimension 0 is cleaned in 2 dimensions before it is written.
        if (mol.getDim() == 0)
            mol.clean(2, null);
        // The counter is removed so it is not exported as an SDF tag; it is kept only for the
        // write error message.
        out = mol.getProperty(MOLCOUNT_PROP);
        mol.setProperty(MOLCOUNT_PROP, null);
        write(mol, out);
    }

    /**
     * Writes each plugin's result molecule as a separate record; the input molecule itself is not
     * written. A missing result molecule is only a warning.
     */
    private void outputMRV(Molecule mol) throws Exception{
        Molecule outMol;
        for (int i = 0; i < outputs.length; i++) {
            try{
                outMol = getResultMolecule(outputs[i], mol);
                if (outMol != null){
                    if (outMol.getDim() == 0)
                        outMol.clean(2, null);
                    exporter.write(outMol);
                }else{
                    // Lack of a result is not an error, so later plugins of the same molecule
                    // still run.
                    errors.append(lineSep).append(getMolID(mol)).append("\t").
                            append(pluginNames[i]).append(": ").
                            append("no result molecule available");
                }
                outputRemarks(mol, pluginNames[i], outputs[i]);
            }catch(PluginException pe){
                outputPluginError(mol, pluginNames[i], pe);
            }catch(Throwable t){
                outputError(mol, pluginNames[i], t);
                if(!ignoreError) throw new ExecutionException(t);
            }
        }
    }

    /**
     * A failure recorded by consume is rethrown here, so the output methods handle worker failures
     * and formatting failures in the same catch blocks.
     */
    private static String getResult(CalculatorPluginOutput output, Molecule mol) throws Throwable{
        Throwable thr = output.getThrowable();
        if(thr != null) throw thr;
        return output.getResult(mol);
    }

    private static Molecule getResultMolecule(CalculatorPluginOutput output, Molecule mol) throws Throwable{
        Throwable thr = output.getThrowable();
        if(thr != null) throw thr;
        return output.getResultMolecule(mol);
    }

    /**
     * Prints the wrapped exception at once and stores the message among the warnings shown with
     * -v.
     */
    private void outputPluginError(Molecule mol, String name, PluginException pe){
        System.err.println(lineSep+getMolID(mol)+"\t"+name+": "+pe.getException());
        errors.append(lineSep).append(getMolID(mol)).append("\t").
                append(name).append(": ").
                append(pe.getMessage());
    }

    /**
     * Logs the failure with counter, ID and stack trace. With -g it stores a warning; otherwise it
     * finishes the output stream before the caller rethrows: the exporter is closed, or in table
     * mode os is flushed and a file closed.
     */
    private void outputError(Molecule mol, String name, Throwable t) throws Exception{
        String id = getMolID(mol);
        System.err.println("Error at molecule: "+mol.getProperty(MOLCOUNT_PROP)+" ID = "+id);
        System.err.println(t);
        t.printStackTrace();
        if(ignoreError){
            errors.append(lineSep).append(id).append("\t").
                    append(name).append(": ").
                    append(t.getMessage());
        }else if(onlyPluginOutput){
            os.flush();
            if(pOut != null) os.close();
        }else{
            exporter.close();
        }
    }

    /**
     * Records a non-OK result message and any remark as warnings; these appear only with -v.
     */
    private void outputRemarks(Molecule mol, String name, CalculatorPluginOutput output){
        String id = getMolID(mol);
        if(!output.isOK()){
            errors.append(lineSep).append(id).append(":\t").
                    append(name).append(": ").
                    append(output.getResultMessage());
        }
        String remark = output.getRemark();
        if(remark != null){
            errors.append(lineSep).append(id).append(":\t").
                    append(name).append(": ").
                    append(remark);
        }
    }

    /**
     * Without arguments prints the general help. Otherwise arguments before the first plugin name
     * form the global group and those after each name, up to the next name, form that plugin's
     * group. Example: "-i smiles mols.sdf logP pKa" has names at 3 and 4, so the global group is
     * "-i smiles mols.sdf" and both plugin groups are empty.
     */
    public static void main(String[] args) throws Exception {
        if(args.length == 0){
            System.out.println(new StringBuffer().
                append(helptext).append(getAvailablePluginsHelpText(plugins)).
                append(examplestext).toString());
        }else{
            CLQ clq = new CLQ(args, null);
            int[] indices = getPluginNameIndices(args, plugins);
            int size = indices.length;

            // With no plugin name, -h prints the full help; anything else is reported as a missing
            // calculation name on standard error.
            if(size == 0){
                if(clq.lookup("-h", "--help", "", 1, false, false) != null){
                    System.out.println(new StringBuffer().
                        append(helptext).append(getAvailablePluginsHelpText(plugins)).
                        append(examplestext).toString());
                }else{
                    System.err.println("Calculation name is not found.");
                    System.err.println(getAvailablePluginsHelpText(plugins));
                }
            }else{
                String[] tmp = new String[indices[0]];
                String[] names = new String[size];
                String[][] params = new String[size][];
                System.arraycopy(args, 0, tmp, 0, indices[0]);
                for (int i = 0; i < size; i++) {
                    names[i] = (args[indices[i]]).toLowerCase();
                    // Group length runs to the next name, or to the end for the last one. Example:
                    // names at 3 and 6 in 9 arguments give lengths 2 and 2.
                    int l = (i < size-1)? indices[i+1]-indices[i]-1 : args.length-indices[i]-1;
                    params[i] = new String[l];
                    System.arraycopy(args, indices[i]+1, params[i], 0, l);
                }
                CLQ global = new CLQ(tmp, null);
                CLQ[] locals = new CLQ[size];
                boolean hidden = false;
                for (int i = 0; i < size; i++) {
                    locals[i] = new CLQ(params[i], null);
                    // The first plugin group containing -h prints that plugin's help, and nothing
                    // is calculated.
                    if (locals[i].lookup("-h", "--help", "", 1, false, false) != null) {
                        PluginConfig config = (PluginConfig)plugins.get(names[i]);
                        System.out.println(getPluginHelpText(config));
                        hidden = true;
                        break;
                    }
                }
                if (!hidden) {
                    Calculator calc = new Calculator();
                    try {
                        calc.run(global, locals, names);
                    } catch (ArgumentException | PluginException | IOException | NumberFormatException e) {
                        // A bad option, value or input file: the message, not a stack trace.
                        System.err.println("Error: " + e.getMessage());
                    } finally {
                        // Runs whether run succeeded or threw; exceptions not caught above still
                        // leave main after the shutdown.
                        if (DIRECT_RUN) {
                            WorkUnitManager.getInstance().shutdownNow();
                        }
                    }
                }
            }
        }
    }

    /**
     * One registry entry. Its parameters string has the form "abbr=name:default;...", and
     * getParameterData turns it into the rows that getPluginParams reads.
     */
    private static class PluginConfig{
        String name = null;
        String cl = null;
        String jar = null;
        String group = null;
        String parameters = null;
        String tag = null;
        String description = null;
        String helptext = null;
        String exampletext = null;

        public PluginConfig(String name, String cl, String jar, String group, String parameters, String tag, String description, String helptext, String exampletext){
            this.name = name;
            this.cl = cl;
            this.jar = jar;
            this.group = group;
            this.parameters = parameters;
            this.tag = tag;
            this.description = description;
            this.helptext = helptext;
            this.exampletext = exampletext;
        }

        /**
         * Returns null for a blank parameters string. Example: "p=precision:2;t=type" gives ["p",
         * "precision", "2"] and ["t", "type", null].
         */
        public String[][] getParameterData(){
            String[][] par = null;
            if((parameters != null)&&(parameters.trim().length() != 0)){
                StringTokenizer st = new StringTokenizer(parameters, ";");
                int len = st.countTokens();
                par = new String[len][3];
                len = 0;
                while(st.hasMoreTokens()){
                    String t = st.nextToken();
                    int i = t.indexOf('=');
                    // The colon search starts at the '=' so only a colon after the long name
                    // separates the default.
                    int j = t.indexOf(':', i);
                    par[len][0] = t.substring(0, i);
                    if(j != -1){
                        par[len][1] = t.substring(i+1, j);
                        par[len][2] = t.substring(j+1);
                    }else{
                        par[len][1] = t.substring(i+1);
                        par[len][2] = null;
                    }
                    len++;
                }
            }
            return par;
        }

        /**
         * Joins name, class, description, tag and help text; jar, group, parameters and example
         * are left out.
         */
        @Override
        public String toString(){
            StringBuffer sb = new StringBuffer();
            sb.append(name).append(", ").
                    append(cl).append(",").
                    append(description).append(", ").
                    append(tag).append(", ").
                    append(helptext);
            return new String(sb);
        }
    }

}
