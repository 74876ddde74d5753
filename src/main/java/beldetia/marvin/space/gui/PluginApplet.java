/*
 * Runs as an applet that loads molecules and optional result values and labels from its parameters
 * or from public setters, then shows them in one of two viewers. getParameter unescapes every
 * value. init chooses between the single-molecule parameter set and the multi-molecule set and
 * passes the values to setters that store them in the fields. create reads those fields once: if
 * any molecule was read it hands them to an MSpacePluginDisplay, otherwise it places a plain
 * MSpaceEasy canvas in the applet. Any setter call must come before create to have an effect.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpacePluginDisplay;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JApplet;

public class PluginApplet extends JApplet {

    /**
     * Grows with each successful setMolecule call and stays null until a non-empty input is read.
     */
    Molecule[] mols = null;

    /**
     * Stays -1 unless a precision is given, and is passed on as is.
     */
    int precision = -1;
    String palette = "Blue to Red";

    /**
     * Each element is a list of Float built by one setResultValue call.
     */
    ArrayList resultValues = null;
    String[] propertyTexts = null;

    MSpaceEasy mspace;

    public PluginApplet() {
        try {
            // A security manager may refuse this call; the refusal is only printed.
            System.setProperty("jogl.verbose", "true");
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    public String getParameter(String key)  {
        String ret = super.getParameter(key);
        if (ret != null) {
            // Every non-null parameter value is unescaped before init sees it.
            ret = EncodingUtil.unescapeJs(ret);
        }
        return ret;
    }

    public void setMolecule(String molStr) {
        try {
            ArrayList molList = new ArrayList();
            MolImporter importer;
            MolInputStream is = MSpaceEasy.getMolInputStream(molStr);
            // Input in cube format gets an extra importer option string; any other format uses the
            // default importer.
            if (is.getFormat().equals("cube")) {
                importer = new MolImporter(is, "f2.2,V");
            } else {
                importer = new MolImporter(is);
            }
            // Reading stops at the first null, and only then are all the molecules from this input
            // appended; if an exception occurs mid-way, it is printed and the molecules read so
            // far are dropped.
            while (true) {
                Molecule m = importer.read();
                if (m != null) {
                    molList.add(m);
                } else {
                    Molecule[] mols = new Molecule[molList.size()];
                    molList.toArray(mols);
                    putToMoleculeArray(mols);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void putToMoleculeArray(Molecule[] mol) {
        // Null or empty input leaves mols unchanged, so mols stays null if nothing was read.
        if ((mol == null) || (mol.length == 0)) {
            return;
        }
        if (mols == null) {
            mols = new Molecule[mol.length];
            System.arraycopy(mol, 0, mols, 0, mol.length);
        } else {
            // New molecules go after the existing ones: with 2 stored and 3 new, the result has 5
            // molecules and the new ones sit at indices 2 to 4.
            Molecule[] tmp = new Molecule[mol.length + mols.length];
            System.arraycopy(mols, 0, tmp, 0, mols.length);
            System.arraycopy(mol, 0, tmp, mols.length, mol.length);
            mols = tmp;
        }
    }

    public void setMolecules(String molArrayStr, String separator) {
        // Each piece is imported as a separate input and appended in order.
        String[] molStr = StringUtil.split(molArrayStr, separator);
        for(int i = 0; i < molStr.length; i++) {
            setMolecule(molStr[i]);
        }
    }

    public void setResultValue(String values) {
        if (resultValues == null) {
            resultValues = new ArrayList();
        }
        // For example, "1.5,2" adds the list [1.5, 2.0]; a bad number throws before anything is
        // added for this call, but rows added earlier stay.
        String[] temp = StringUtil.split(values, ",");
        ArrayList floats = new ArrayList();
        for(int i = 0; i < temp.length; i++) {
            floats.add(Float.valueOf(temp[i]));
        }
        resultValues.add(floats);
    }

    public void setResultValues(String values) {
        // Clears earlier rows, then adds one row per semicolon-separated part, so "1,2;3,4" gives
        // two rows.
        resultValues = new ArrayList();
        String[] temp = StringUtil.split(values, ";");
        for(int i = 0; i < temp.length; i++) {
            setResultValue(temp[i]);
        }
    }

    public void setPropertyText(String text) {
        // Replaces any earlier texts with this single entry.
        propertyTexts = new String[1];
        propertyTexts[0] = text;
    }

    public void setPropertyTexts(String text) {
        propertyTexts = StringUtil.split(text, ";");
    }

    public void setPrecision(String prec) {
        // A non-integer value throws NumberFormatException, which init catches and prints, leaving
        // the previous precision in place.
        precision = Integer.valueOf(prec).intValue();
    }

    public void setPalette(String name) {
        palette = name;
    }

    public void init() {
        try {
            String mol, values, props, prec;
            mol = getParameter("molecule");
            if (mol != null) {
                setMolecule(mol);

                // The singular result and text parameters are read only when "molecule" is
                // present.
                values = getParameter("resultValue");
                if (values != null) {
                    try {
                        setResultValue(values);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        // A single bad number discards all result values, not just the faulty row.
                        resultValues = null;
                    }
                }

                props = getParameter("propertyText");
                if (props != null) {
                    setPropertyText(props);
                }
            } else {
                mol = getParameter("molecules");
                // Without a separator the whole text is one input, which may hold several molecules.
                if (mol != null && getParameter("molSeparator") != null) {
                    setMolecules(mol, getParameter("molSeparator"));
                } else if (mol != null) {
                    setMolecule(mol);
                }

                values = getParameter("resultValues");
                if (values != null) {
                    try {
                        setResultValues(values);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        resultValues = null;
                    }
                }

                props = getParameter("propertyTexts");
                if (props != null) {
                    setPropertyTexts(props);
                }
            }

            // Precision and palette are read in both branches.
            prec = getParameter("precision");
            if (prec != null) {
                try {
                    setPrecision(prec);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }

            String pal = getParameter("palette");
            if (pal != null) {
                setPalette(pal);
            }

            // create runs even when no molecule could be read, and then shows the plain viewer.
            create();
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }

    public void create() {
        try {
            if (mols != null) {
                // resultValues and propertyTexts are passed as they are, so they may be null.
                MSpacePluginDisplay mspacePlugin = new MSpacePluginDisplay(true, getCodeBase());
                mspacePlugin.callback("setMolecules", mols);
                mspacePlugin.callback("setResultValues", resultValues);
                mspacePlugin.callback("setPrecision", new Integer(precision));
                mspacePlugin.callback("setPalette", palette);
                mspacePlugin.callback("setPropertyTexts", propertyTexts);
                // The applet shows the content pane of the plugin's dialog, which is obtained with
                // a black colour argument.
                setContentPane(mspacePlugin.getMSpaceDialog(Color.black).getContentPane());
            } else {
                mspace = new MSpaceEasy(true, false, getCodeBase());
                mspace.addCanvas(getContentPane());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
