/*
 * Collects molecules, per-atom result values, precision, palette name and property texts through
 * string verbs, then builds a 3D dialog from them. getMSpaceDialog rebuilds the scene and spans
 * the palette over the minimum and maximum of all values. It then gives each molecule component
 * its row of values and the precision, turns on value labels, and puts the texts and the value
 * range with its end colors under the canvas.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.gui.MSpaceDialog;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Frame;
import java.net.URL;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows molecules with calculation results in 3D: each atom is colored by its value in a
 * palette spanning all values, and labelled with the value. Row i of the result values belongs
 * to molecule i, one value per atom; property text i is written under the scene.
 */
public class MSpacePluginDisplay implements CallbackIface {
    private final MSpaceEasy mspace;
    private Molecule[] mols = new Molecule[0];
    private List resultValues;
    /**
     * Stays -1 until setPrecision, and is passed unchanged to the components and to format.
     */
    private int precision = -1;
    private String palette = "Blue to Red";
    private String[] propertyTexts;

    public MSpacePluginDisplay(boolean applet, URL codeBase) {
        mspace = new MSpaceEasy(applet, false, codeBase);
    }

    public Object callback(String verb, Object arg) {
        // Each verb casts arg to its expected type, so a wrong type throws ClassCastException;
        // stored values stay until replaced.
        if (verb.equals("setMolecules")) {
            mols = (Molecule[]) arg;
        } else if (verb.equals("setResultValues")) {
            resultValues = (List) arg;
        } else if (verb.equals("setPrecision")) {
            precision = ((Integer) arg).intValue();
        } else if (verb.equals("setPalette")) {
            palette = (String) arg;
        } else if (verb.equals("setPropertyTexts")) {
            propertyTexts = (String[]) arg;
        } else {
            throw new IllegalArgumentException("Unknown verb: " + verb);
        }
        return null;
    }

    /**
     * Builds the scene and a dialog holding it, with the property texts and the value range
     * under it.
     */
    public MSpaceDialog getMSpaceDialog(Color background) {
        // Clears what an earlier call added, so each dialog shows only the current molecules.
        mspace.removeAllComponents();
        List comps = mspace.addMolecules(mols);
        // Starts inverted so that with no values min stays above max, which the range label
        // checks; rows [[1.5, -2], [3]] give min -2 and max 3.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; resultValues != null && i < resultValues.size(); i++) {
            for (Object v : (List) resultValues.get(i)) {
                min = Math.min(min, ((Float) v).floatValue());
                max = Math.max(max, ((Float) v).floatValue());
            }
        }
        Palette pal = Palette.getPalette(palette, min, max);
        // Index i pairs value row i with made component i, which addMolecules returns in molecule
        // order; components that are not MoleculeComponent get no values.
        for (int i = 0; i < comps.size() && resultValues != null && i < resultValues.size(); i++) {
            if (comps.get(i) instanceof MoleculeComponent) {
                List row = (List) resultValues.get(i);
                // The row's size sets the array length, and each element must be a Float or the
                // cast fails.
                float[] vals = new float[row.size()];
                for (int k = 0; k < vals.length; k++) {
                    vals[k] = ((Float) row.get(k)).floatValue();
                }
                ((MoleculeComponent) comps.get(i)).setAtomValues(vals, pal);
                ((MoleculeComponent) comps.get(i)).setPrecision(precision);
            }
        }
        mspace.setBackground(background);
        mspace.setLabelType("Values");
        MSpaceDialog d = new MSpaceDialog((Frame) null, "3D Viewer");
        JPanel p = new JPanel(new BorderLayout());
        mspace.addCanvas(p);
        JPanel south = new JPanel(new GridLayout(0, 1));
        for (int i = 0; propertyTexts != null && i < propertyTexts.length; i++) {
            south.add(new JLabel(propertyTexts[i], SwingConstants.CENTER));
        }
        // Left out when no value was seen, as min would still exceed max.
        if (resultValues != null && min <= max) {
            south.add(new JLabel("Values " + MoleculeComponent.format(min, precision) + " (" + colorName(pal, min)
                                 + ") to " + MoleculeComponent.format(max, precision) + " (" + colorName(pal, max)
                                 + ")", SwingConstants.CENTER));
        }
        p.add(south, BorderLayout.SOUTH);
        d.setContentPane(p);
        d.pack();
        return d;
    }

    private static String colorName(Palette pal, float v) {
        Color c = pal.getColor(v);
        // Hex RGB, e.g. the color (255, 0, 0) gives #ff0000.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
