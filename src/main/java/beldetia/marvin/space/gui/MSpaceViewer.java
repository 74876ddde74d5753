/*
 * Shows molecules in an MSpaceEasy scene inside one non-modal dialog, built with its canvas and
 * menus on first request. Molecules arrive through the callback verbs, a file, or the MolPanel
 * that asks for the dialog. setMolecules replaces the whole scene and then replays every display
 * choice recorded in choices, so styles picked in the menus carry over to the next molecules. The
 * radio menus write those choices, while the slab menu works on the scene's SlabComponents and
 * keeps the latest one in slab for moving. moveSlab is null until getMSpaceDialog has built the
 * menus.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.SlabComponent;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * The 3D viewer window that the 2D viewer and sketcher open: a dialog with the scene and the
 * menus for files, display styles, colors, slabs and the macromolecule information.
 * Verbs: "getMSpaceDialog" (the parent component) gives the dialog showing the molecules of
 * the parent when it is a MolPanel, or the UnsatisfiedLinkError when JOGL cannot load; "setMolecules" (Molecule[]) shows molecules.
 */
public class MSpaceViewer implements CallbackIface {
    /**
     * Prefix of the secondary structure draw properties, e.g. SecondaryStructure.DrawType.
     */
    private static final String SS = "SecondaryStructure.";
    private final MSpaceEasy mspace;
    private MSpaceDialog dialog;
    /**
     * The slab that Move slab acts on: the last one added, null after setMolecules or Remove
     * slabs.
     */
    private SlabComponent slab;
    /**
     * Null until createMenuBar runs, which addSlab allows for.
     */
    private JCheckBoxMenuItem moveSlab;
    /** The display choices made in the menus, kept for the next molecules. */
    private final Map<String, String> choices = new LinkedHashMap<String, String>();

    public MSpaceViewer(boolean applet, URL codeBase) {
        this(applet, codeBase, false);
    }

    /**
     * @param debug whether JOGL reports its work
     */
    public MSpaceViewer(boolean applet, URL codeBase, boolean debug) {
        mspace = new MSpaceEasy(applet, debug, codeBase);
    }

    public MSpaceEasy getMSpace() {
        return mspace;
    }

    /**
     * A JOGL library that cannot load comes back as the UnsatisfiedLinkError object rather than
     * being thrown; setMolecules returns null, and an unknown verb throws
     * IllegalArgumentException.
     */
    public Object callback(String verb, Object arg) {
        if (verb.equals("getMSpaceDialog")) {
            try {
                return getMSpaceDialog((Component) arg);
            } catch (UnsatisfiedLinkError err) {
                return err;
            }
        } else if (verb.equals("setMolecules")) {
            setMolecules((Molecule[]) arg);
        } else {
            throw new IllegalArgumentException("Unknown verb: " + verb);
        }
        return null;
    }

    /** Shows molecules in place of the ones shown. */
    public void setMolecules(Molecule[] mols) {
        // Removing all components removes any slab too, so the slab reference is dropped with it.
        mspace.removeAllComponents();
        slab = null;
        mspace.addMolecules(mols);
        // The map keeps the order in which each property was first chosen, and a later choice of
        // the same property replaces its value in place.
        for (Map.Entry<String, String> e : choices.entrySet()) {
            mspace.setDrawProperty(e.getKey(), e.getValue());
        }
        mspace.resetView();
        if (dialog != null) {
            // A first molecule named X gives the title 3D Viewer - X; no molecules, or a null
            // name, leave plain 3D Viewer.
            dialog.setTitle("3D Viewer" + (mols.length > 0 && mols[0].getName() != null
                                             ? " - " + mols[0].getName() : ""));
        }
    }

    /** Shows all molecules of a file. */
    public void open(File f) throws Exception {
        List<Molecule> l = read(f);
        setMolecules(l.toArray(new Molecule[l.size()]));
    }

    /** Reads all molecules of a file, in the format its contents tell. */
    static List<Molecule> read(File f) throws Exception {
        // Molecules are read until read returns null, and the importer is closed in finally even
        // when reading throws.
        MolImporter mi = new MolImporter(f.getPath());
        try {
            List<Molecule> l = new ArrayList<Molecule>();
            for (Molecule m; (m = mi.read()) != null;) {
                l.add(m);
            }
            return l;
        } finally {
            mi.close();
        }
    }

    /**
     * The dialog is built once, so the first parent fixes its owner and position; on every call a
     * MolPanel parent replaces the scene with its molecules.
     */
    public synchronized MSpaceDialog getMSpaceDialog(Component parent) {
        if (dialog == null) {
            // The owner is the parent if it is a Frame, else its nearest Frame ancestor, or null.
            Frame owner = (parent == null) ? null
                : (parent instanceof Frame) ? (Frame) parent
                : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
            // The canvas is requested before the dialog is created, so a throw here leaves dialog
            // null and the next call tries again.
            mspace.getCanvas();
            // Menus must open above the heavyweight GL canvas.
            JPopupMenu.setDefaultLightWeightPopupEnabled(false);
            dialog = new MSpaceDialog(owner, "3D Viewer");
            dialog.setModal(false);
            mspace.addCanvas(dialog.getContentPane());
            // Building the menus also sets moveSlab.
            dialog.setJMenuBar(createMenuBar());
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
        }
        if (parent instanceof MolPanel) {
            setMolecules(getMolecules((MolPanel) parent));
        }
        return dialog;
    }

    /** The molecules of the panel's cells. */
    private static Molecule[] getMolecules(MolPanel panel) {
        // Cells without a document or a primary molecule are skipped, so the array can be shorter
        // than getMolCount.
        List<Molecule> l = new ArrayList<Molecule>();
        for (int i = 0; i < panel.getMolCount(); i++) {
            MDocument doc = panel.getDocument(i);
            if (doc != null && doc.getPrimaryMolecule() != null) {
                l.add(doc.getPrimaryMolecule());
            }
        }
        return l.toArray(new Molecule[l.size()]);
    }

    private JMenuBar createMenuBar() {
        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Open...", new Runnable() {
            public void run() {
                JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
                if (fc.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                    try {
                        // open reads the whole file before calling setMolecules, so a read error
                        // leaves the shown molecules unchanged.
                        open(fc.getSelectedFile());
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(dialog, "Cannot open " + fc.getSelectedFile() + ": "
                                                      + ex.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }));
        file.add(item("Close", new Runnable() {
            public void run() {
                // Disposing fires windowClosed, on which MSpace ends the program.
                dialog.dispose();
            }
        }));
        mb.add(file);

        JMenu display = new JMenu("Display");
        // Each pair is the property value and then the menu text; the initial selection only marks
        // a radio item and records no choice.
        String[][] types = {{"Wire", "Wire trace"}, {"Trace", "Trace"}, {"Tube", "Tube"},
            {"PipeAndPlank", "Pipe and plank"}, {"RibbonLines", "Ribbon lines"}, {"Ribbon", "Ribbon"},
            {"Cartoon", "Cartoon"}};
        radioGroup(display, SS + "DrawType", types, "Cartoon");
        display.addSeparator();
        JMenu color = new JMenu("Color");
        String[][] colors = {{"Constant", "Constant"}, {"Chain", "Chain"}, {"Residue", "Residue"},
            {"SecondaryStructure", "Secondary structure"}, {"Rainbow", "Rainbow"}, {"B-factor", "B-factor"}};
        radioGroup(color, SS + "ColorType", colors, "SecondaryStructure");
        display.add(color);
        JMenu quality = new JMenu("Quality");
        // Quality is a plain property, without the secondary structure prefix.
        radioGroup(quality, "Quality", new String[][] {{"low", "Low"}, {"medium", "Medium"}, {"high", "High"}},
                   "medium");
        display.add(quality);
        final JCheckBoxMenuItem labels = new JCheckBoxMenuItem("Secondary structure labels");
        // The label choice goes straight to the scene and is not stored in choices.
        labels.addActionListener(e -> mspace.setLabelType(labels.isSelected() ? "SecondaryStructure" : null));
        display.add(labels);
        display.add(item("Reset view", new Runnable() {
            public void run() {
                mspace.resetView();
            }
        }));
        mb.add(display);

        JMenu slabs = new JMenu("Slab");
        slabs.add(item("Add slab", new Runnable() {
            public void run() {
                addSlab();
            }
        }));
        moveSlab = new JCheckBoxMenuItem("Move slab (drag, Ctrl+drag turns, wheel resizes)");
        // Only the current slab changes; addSlab reads the same checkbox for each new slab.
        moveSlab.addActionListener(e -> {
            if (slab != null) {
                slab.setActive(moveSlab.isSelected());
            }
        });
        slabs.add(moveSlab);
        slabs.add(item("Remove slabs", new Runnable() {
            public void run() {
                // Every SlabComponent in the scene goes, not only the current slab.
                for (GraphicComponent gc : mspace.getComponents()) {
                    if (gc instanceof SlabComponent) {
                        mspace.removeComponent(gc);
                    }
                }
                slab = null;
            }
        }));
        mb.add(slabs);

        JMenu info = new JMenu("Info");
        info.add(item("Macromolecule information...", new Runnable() {
            public void run() {
                showPDBInfo();
            }
        }));
        mb.add(info);
        return mb;
    }

    /**
     * Adds a square slab through the center of the scene, across its width, facing the
     * viewer; it becomes the slab that "Move slab" moves.
     */
    public SlabComponent addSlab() {
        BoundingBox b = mspace.getSceneBox();
        float[] c = b.getBoundingCenter();
        // Half side of the square: the scene radius, at least 2 so an empty or tiny scene still
        // gets a visible slab.
        float r = Math.max(b.getRadius(), 2);
        // x and y are the two half-side vectors of the square, taken from the view's x and y
        // directions through toModel.
        float[] x = mspace.toModel(r, 0, 0), y = mspace.toModel(0, r, 0);
        float[] v = new float[12];
        for (int k = 0; k < 4; k++) {
            // Corners go around the square: k 0 is -x -y, 1 is +x -y, 2 is +x +y, 3 is -x +y; e.g.
            // corner 2 is c + x + y, stored in v[6..8].
            float sx = (k == 1 || k == 2) ? 1 : -1, sy = (k >= 2) ? 1 : -1;
            for (int i = 0; i < 3; i++) {
                v[3 * k + i] = c[i] + sx * x[i] + sy * y[i];
            }
        }
        slab = new SlabComponent(v);
        slab.setColor(new Color(120, 160, 255));
        // Active only if the Move slab item exists and is checked.
        slab.setActive(moveSlab != null && moveSlab.isSelected());
        mspace.addComponent(slab);
        return slab;
    }

    /** Opens the information dialog of the first macromolecule shown. */
    public void showPDBInfo() {
        // Only the first macromolecule component gets a dialog; a failure while building it is
        // shown as a message.
        for (GraphicComponent gc : mspace.getComponents()) {
            if (gc instanceof MacroMoleculeComponent) {
                MacroMolecule mm = ((MacroMoleculeComponent) gc).getMacroMolecule();
                try {
                    new PDBInfo(dialog, mm).setVisible(true);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(dialog, ex.getMessage());
                }
                return;
            }
        }
        JOptionPane.showMessageDialog(dialog, "No macromolecule is shown.", "Macromolecule Information",
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Wraps the Runnable in an action whose name is the menu text.
     */
    private JMenuItem item(String text, final Runnable r) {
        return new JMenuItem(new AbstractAction(text) {
            public void actionPerformed(ActionEvent e) {
                r.run();
            }
        });
    }

    /**
     * Adds one radio item per value pair; choosing one records it in choices and applies it to the
     * scene at once, and the ButtonGroup keeps a single item selected. The item whose value equals
     * selected starts selected.
     */
    private void radioGroup(JMenu menu, final String property, String[][] values, String selected) {
        ButtonGroup g = new ButtonGroup();
        for (int i = 0; i < values.length; i++) {
            final String v = values[i][0];
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(values[i][1], v.equals(selected));
            it.addActionListener(e -> {
                choices.put(property, v);
                mspace.setDrawProperty(property, v);
            });
            g.add(it);
            menu.add(it);
        }
    }
}
