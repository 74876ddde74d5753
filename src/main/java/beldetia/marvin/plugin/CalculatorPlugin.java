package beldetia.marvin.plugin;

import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Base of the calculations run by the calculator (cxcalc) and the GUI plugin manager. A plugin is
 * given its parameters, then a molecule ({@link #setMolecule(Molecule)} works on a standardized
 * copy), then {@link #run()}; the results are read by type and index.
 */
public abstract class CalculatorPlugin {

    /** Manifest attribute naming the plugin class of a plugin jar. */
    public static final String PLUGIN_CLASS_ATTR = "Plugin-Class";

    /** Licence environment passed to the licence checks. */
    protected String licenseEnvironment = "";

    /** Number of decimals written by {@link #format(double)}. */
    protected int precision = 2;

    private boolean inputAromatized = false;
    private int inputMolDim = 0;

    /**
     * Creates a plugin by class name, loading it from a jar when one is given.
     * @param cl class name, or null to take it from the jar's manifest (Plugin-Class)
     * @param jar plugin jar, absolute or relative to the working directory or to the plugins
     *        directory next to the code base; null for a class on the class path
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            if (jar != null) {
                File f = new File(jar);
                if (!f.exists()) {
                    String p = new ExternalFileLoader("plugins/" + jar).getFileOutJar();
                    if (p == null)
                        throw new PluginException("Plugin jar not found: " + jar);
                    f = new File(p);
                }
                if (cl == null) {
                    JarFile jf = new JarFile(f);
                    try {
                        cl = (jf.getManifest() == null) ? null
                            : jf.getManifest().getMainAttributes().getValue(PLUGIN_CLASS_ATTR);
                    } finally {
                        jf.close();
                    }
                    if (cl == null)
                        throw new PluginException("No " + PLUGIN_CLASS_ATTR + " in the manifest of " + jar);
                }
                loader = new URLClassLoader(new URL[] {f.toURI().toURL()}, loader);
            }
            Class c = Class.forName(cl, true, loader);
            return (CalculatorPlugin)c.getDeclaredConstructor().newInstance();
        } catch (PluginException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw new PluginException("Plugin class not found: " + cl);
        } catch (Exception e) {
            throw new PluginException(e);
        } catch (LinkageError e) {
            throw new PluginException(e);
        }
    }

    /**
     * Loads a class with this plugin's class loader (which sees the plugin's jar).
     * @return the class, or null if there is none of that name
     */
    public Class loadClass(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Refuses molecules the calculation is not defined for: the base refuses a missing or empty
     * molecule.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0)
            throw new PluginException("Calculation result is not defined for empty molecules.");
    }

    /**
     * Sets the input molecule. The caller's molecule is left as it is: the plugin gets a copy,
     * standardized with {@link #standardize(Molecule)}.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        inputMolDim = mol.getDim();
        inputAromatized = hasAromaticBond(mol);
        Molecule m = mol.cloneMolecule();
        standardize(m);
        setInputMolecule(m);
    }

    private static boolean hasAromaticBond(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == MolBond.AROMATIC)
                return true;
        }
        return false;
    }

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation on the input molecule.
     * @return false if the calculation failed (see {@link #getErrorMessage()})
     */
    public abstract boolean run() throws PluginException;

    /** Brings the molecule copy into the form the calculation needs; the base does nothing. */
    public void standardize(Molecule mol) {
    }

    /**
     * Sets the parameters; the base reads "precision" (number of decimals).
     */
    public void setParameters(Properties params) throws PluginException {
        String p = params.getProperty("precision");
        if (p != null) {
            try {
                precision = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                throw new PluginException("Bad precision: " + p);
            }
        }
    }

    public abstract Object[] getResultTypes();

    public abstract int getResultCount(Object type);

    /** @return the result domain of the type (plugin-defined code) */
    public abstract int getResultDomain(Object type);

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

    /** @return the failure message of the last run, "" if it succeeded */
    public String getErrorMessage() {
        return "";
    }

    public String getResultMessage() {
        return getErrorMessage();
    }

    public boolean isOK() {
        String msg = getErrorMessage();
        return msg == null || msg.length() == 0;
    }

    /** @return true if instances may run on several threads at once */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    /** A plugin that needs a licence overrides this with its licence check. */
    public boolean isLicensed() {
        return true;
    }

    /**
     * Writes a number with {@link #precision} decimals at most, with a "." separator.
     */
    public String format(double x) {
        StringBuffer pattern = new StringBuffer("0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++)
                pattern.append('#');
        }
        return new DecimalFormat(pattern.toString(), new DecimalFormatSymbols(Locale.US)).format(x);
    }

    public Molecule getResultMolecule() throws PluginException {
        throw new PluginException("No result molecule.");
    }

    public Molecule[] getResultMolecules() throws PluginException {
        return new Molecule[] {getResultMolecule()};
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new PluginMDocSource(getResultMolecules());
    }

    protected Molecule getDisplayMolecule() throws PluginException {
        return getResultMolecule();
    }

    /** @return the dimension of the input molecule's coordinates (0, 2 or 3) */
    public int getInputMolDim() {
        return inputMolDim;
    }

    /** @return true if the input molecule had aromatic bonds */
    protected boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    /** Removes the explicit hydrogen atoms; they become implicit ones. */
    protected void dehydrogenize(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1 && a.getBondCount() == 1 && a.getCharge() == 0
                && a.getLigand(0) instanceof MolAtom && ((MolAtom)a.getLigand(0)).getAtno() != 1) {
                mol.removeNode(a);
            }
        }
    }

    /** @return true if the molecule has R-group attachment atoms */
    protected boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP)
                return true;
        }
        return false;
    }

    /**
     * Writes pentavalent nitrogen groups (nitro N(=O)=O, N-oxide N=O with three other bonds) in
     * their charge-separated form, [N+][O-].
     */
    protected void standardizeIonicGroups(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom n = mol.getAtom(i);
            if (n.getAtno() != 7 || n.getCharge() != 0)
                continue;
            int valence = 0;
            MolBond toO = null;
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                valence += (b.getType() >= MolBond.SINGLE && b.getType() <= MolBond.TRIPLE) ? b.getType() : 1;
                MolAtom o = b.getOtherAtom(n);
                if (b.getType() == MolBond.DOUBLE && o.getAtno() == 8 && o.getCharge() == 0 && o.getBondCount() == 1)
                    toO = b;
            }
            if (valence == 5 && toO != null) {
                toO.setType(MolBond.SINGLE);
                n.setCharge(1);
                toO.getOtherAtom(n).setCharge(-1);
            }
        }
    }
}
