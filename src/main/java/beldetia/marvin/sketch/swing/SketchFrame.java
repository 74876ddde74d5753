package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.actions.atom.AtomChargeListAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomEnhancedStereoAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomIsotopeAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomLinkNodeAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomMapAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomRGroupListAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomRadicalAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomReactionStereoAction;
import beldetia.marvin.sketch.swing.actions.atom.CustomMenuAction;
import beldetia.marvin.sketch.swing.actions.atom.RemoveAtomAction;
import beldetia.marvin.sketch.swing.actions.group.ContractSGroupAction;
import beldetia.marvin.sketch.swing.actions.group.EditDataAction;
import beldetia.marvin.sketch.swing.actions.group.ExpandSGroupAction;
import beldetia.marvin.sketch.swing.actions.group.MergeBracketsAction;
import beldetia.marvin.sketch.swing.actions.group.RemoveSGroupAction;
import beldetia.marvin.sketch.swing.actions.group.UngroupSGroupAction;
import beldetia.marvin.sketch.swing.actions.object.MoveObjectToBackAction;
import beldetia.marvin.sketch.swing.actions.object.MoveObjectToFrontAction;
import beldetia.marvin.sketch.swing.actions.object.RemoveObjectAction;
import beldetia.marvin.sketch.swing.actions.property.AbsoluteLabelsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.ActionSymbolsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.BallAndSticksRenderingAction;
import beldetia.marvin.sketch.swing.actions.property.BondLengthVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.CPKColorSchemeAction;
import beldetia.marvin.sketch.swing.actions.property.ChiralitySupportAllAction;
import beldetia.marvin.sketch.swing.actions.property.ChiralitySupportNoneAction;
import beldetia.marvin.sketch.swing.actions.property.ChiralitySupportSelectedAction;
import beldetia.marvin.sketch.swing.actions.property.EZLabelsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.GraphInvariantsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.GroupColorSchemeAction;
import beldetia.marvin.sketch.swing.actions.property.ImplicitHOffAction;
import beldetia.marvin.sketch.swing.actions.property.ImplicitHOnAllAction;
import beldetia.marvin.sketch.swing.actions.property.ImplicitHOnHeteroAtomAction;
import beldetia.marvin.sketch.swing.actions.property.ImplicitHOnHeteroOrTerminalAtomAction;
import beldetia.marvin.sketch.swing.actions.property.LonePairsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.MonoColorSchemeAction;
import beldetia.marvin.sketch.swing.actions.property.RGroupsVisibleAction;
import beldetia.marvin.sketch.swing.actions.property.SetColoringEnabledAction;
import beldetia.marvin.sketch.swing.actions.property.ShapelyColorSchemeAction;
import beldetia.marvin.sketch.swing.actions.property.SpacefillRenderingAction;
import beldetia.marvin.sketch.swing.actions.property.SticksRenderingAction;
import beldetia.marvin.sketch.swing.actions.property.WireframeRenderingAction;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The sketcher window: a {@link SketchPanel} with the menus of the sketcher's actions.
 * <pre>
 * java ... beldetia.marvin.sketch.swing.SketchFrame [FILE]
 * </pre>
 */
public class SketchFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private Action undo, redo;

    public SketchFrame() {
        super(SketchPanel.label("title"));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        panel = new SketchPanel(null, 2, null, null, null);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        setJMenuBar(new JMenuBar());
        try {
            buildMenus();
        } catch (Throwable t) {
            throw new IllegalStateException("cannot build the sketcher menus", t);
        }
        panel.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent e) {
                if ("sketch".equals(e.getPropertyName()))
                    updateUndo();
            }
        });
        updateUndo();
        pack();
    }

    public SketchPanel getSketchPanel() {
        return panel;
    }

    private void updateUndo() {
        undo.setEnabled(panel.getEditor().isUndoable());
        redo.setEnabled(panel.getEditor().isRedoable());
    }

    private static String label(String key) {
        return SketchPanel.label(key);
    }

    private JMenu menu(String key) {
        JMenu m = new JMenu(label(key));
        m.setName(key);
        getJMenuBar().add(m);
        return m;
    }

    private static JMenuItem item(JMenu m, String key, KeyStroke ks, ActionListener l) {
        JMenuItem it = new JMenuItem(label(key));
        it.setName(key);
        if (ks != null)
            it.setAccelerator(ks);
        it.addActionListener(l);
        m.add(it);
        return it;
    }

    private static KeyStroke ctrl(int key) {
        return KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK);
    }

    /** Adds a registered action as a menu item. */
    private JMenuItem add(JMenu m, Action a, String key, int popupGroup, ButtonGroup radios) {
        panel.register(a, key, popupGroup);
        JMenuItem it = SketchPanel.createMenuItem(a, radios);
        it.setName(key);
        m.add(it);
        return it;
    }

    private JMenu submenu(JMenu parent, String key) {
        JMenu m = new JMenu(label(key));
        m.setName(key);
        parent.add(m);
        return m;
    }

    private void buildMenus() throws Throwable {
        final SketchPanel p = panel;

        JMenu file = menu("file");
        item(file, "new", ctrl(KeyEvent.VK_N), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().setDocument(new MDocument(new Molecule()));
                setTitle(label("title"));
            }
        });
        item(file, "open", ctrl(KeyEvent.VK_O), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(p.getDirectory());
                if (fc.showOpenDialog(SketchFrame.this) == JFileChooser.APPROVE_OPTION)
                    open(fc.getSelectedFile().getPath());
            }
        });
        item(file, "saveAs", ctrl(KeyEvent.VK_S), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.saveMolfile(null, null, "saveAs", p.getMol(), p.getEditor().getPainter(), false);
            }
        });
        file.addSeparator();
        item(file, "exit", ctrl(KeyEvent.VK_Q), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        JMenu edit = menu("edit");
        undo = new AbstractAction(label("undo")) {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().undo();
            }
        };
        redo = new AbstractAction(label("redo")) {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().redo();
            }
        };
        JMenuItem it = edit.add(new JMenuItem(undo));
        it.setName("undo");
        it.setAccelerator(ctrl(KeyEvent.VK_Z));
        it = edit.add(new JMenuItem(redo));
        it.setName("redo");
        it.setAccelerator(ctrl(KeyEvent.VK_Y));
        edit.addSeparator();
        item(edit, "delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().deleteSelection();
            }
        });
        item(edit, "selectAll", ctrl(KeyEvent.VK_A), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().selectAll();
            }
        });
        item(edit, "group", ctrl(KeyEvent.VK_G), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.doCreateGroup();
            }
        });
        item(edit, "clean", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.doClean(0);
            }
        });

        JMenu insert = menu("insert");
        p.addObjectMenuItems(insert);

        JMenu atom = menu("atom");
        add(atom, new CustomMenuAction(p, new AtomChargeListAction(p), 10), "charge", 0, null);
        add(atom, new AtomIsotopeAction(p), "isotope", 0, null);
        add(atom, new AtomMapAction(p), "map", 0, null);
        add(atom, new CustomMenuAction(p, new AtomRGroupListAction(p), 11), "rgroup", 0, null);
        add(atom, new AtomLinkNodeAction(p), "linkNode", 0, null);
        add(atom, new AtomEnhancedStereoAction(p), "enhancedStereo", 0, null);
        JMenu rad = submenu(atom, "radical");
        ButtonGroup rg = new ButtonGroup();
        add(rad, new AtomRadicalAction.None(p), "radNone", -1, rg);
        add(rad, new AtomRadicalAction.Rad1(p), "rad1", -1, rg);
        add(rad, new AtomRadicalAction.Rad2(p), "rad2", -1, rg);
        add(rad, new AtomRadicalAction.Rad2Singlet(p), "rad2Singlet", -1, rg);
        add(rad, new AtomRadicalAction.Rad2Triplet(p), "rad2Triplet", -1, rg);
        add(rad, new AtomRadicalAction.Rad3(p), "rad3", -1, rg);
        add(rad, new AtomRadicalAction.Rad3Doublet(p), "rad3Doublet", -1, rg);
        add(rad, new AtomRadicalAction.Rad3Quartet(p), "rad3Quartet", -1, rg);
        JMenu rs = submenu(atom, "reactionStereo");
        ButtonGroup sg = new ButtonGroup();
        add(rs, new AtomReactionStereoAction.None(p), "rsNone", -1, sg);
        add(rs, new AtomReactionStereoAction.Inversed(p), "rsInversed", -1, sg);
        add(rs, new AtomReactionStereoAction.Retained(p), "rsRetained", -1, sg);
        atom.addSeparator();
        add(atom, new RemoveAtomAction(p), "RemoveAtomAction", 0, null);

        JMenu group = menu("sgroup");
        add(group, new ContractSGroupAction(p), "ContractSGroupAction", 1, null);
        add(group, new ExpandSGroupAction(p), "ExpandSGroupAction", 1, null);
        add(group, new UngroupSGroupAction(p), "UngroupSGroupAction", 1, null);
        add(group, new RemoveSGroupAction(p), "RemoveSGroupAction", 1, null);
        add(group, new EditDataAction(p), "EditDataAction", 1, null);
        add(group, new MergeBracketsAction(p), "MergeBracketsAction", 1, null);

        JMenu object = menu("object");
        add(object, new MoveObjectToFrontAction(p), "MoveObjectToFrontAction", 2, null);
        add(object, new MoveObjectToBackAction(p), "MoveObjectToBackAction", 2, null);
        add(object, new RemoveObjectAction(p), "RemoveObjectAction", 2, null);

        JMenu view = menu("view");
        JMenu cs = submenu(view, "colorScheme");
        ButtonGroup csg = new ButtonGroup();
        add(cs, new CPKColorSchemeAction(p), "cpk", -1, csg);
        add(cs, new MonoColorSchemeAction(p), "mono", -1, csg);
        add(cs, new ShapelyColorSchemeAction(p), "shapely", -1, csg);
        add(cs, new GroupColorSchemeAction(p), "groupColors", -1, csg);
        JMenu rnd = submenu(view, "rendering");
        ButtonGroup rng = new ButtonGroup();
        add(rnd, new WireframeRenderingAction(p), "wireframe", -1, rng);
        add(rnd, new SticksRenderingAction(p), "sticks", -1, rng);
        add(rnd, new BallAndSticksRenderingAction(p), "ballstick", -1, rng);
        add(rnd, new SpacefillRenderingAction(p), "spacefill", -1, rng);
        JMenu ih = submenu(view, "implicitH");
        ButtonGroup ihg = new ButtonGroup();
        add(ih, new ImplicitHOffAction(p), "implicitHOff", -1, ihg);
        add(ih, new ImplicitHOnHeteroAtomAction(p), "implicitHHetero", -1, ihg);
        add(ih, new ImplicitHOnHeteroOrTerminalAtomAction(p), "implicitHHeteroTerm", -1, ihg);
        add(ih, new ImplicitHOnAllAction(p), "implicitHAll", -1, ihg);
        JMenu ch = submenu(view, "chirality");
        ButtonGroup chg = new ButtonGroup();
        add(ch, new ChiralitySupportNoneAction(p), "chiralityNone", -1, chg);
        add(ch, new ChiralitySupportSelectedAction(p), "chiralitySelected", -1, chg);
        add(ch, new ChiralitySupportAllAction(p), "chiralityAll", -1, chg);
        view.addSeparator();
        add(view, new ActionSymbolsVisibleAction(p), "atomSymbols", -1, null);
        add(view, new AbsoluteLabelsVisibleAction(p), "absLabels", -1, null);
        add(view, new BondLengthVisibleAction(p), "bondLength", -1, null);
        add(view, new EZLabelsVisibleAction(p), "ezLabels", -1, null);
        add(view, new GraphInvariantsVisibleAction(p), "grinv", -1, null);
        add(view, new LonePairsVisibleAction(p), "lonePairs", -1, null);
        add(view, new RGroupsVisibleAction(p), "rgroups", -1, null);
        add(view, new SetColoringEnabledAction(p), "setColoring", -1, null);

        JMenu tools = menu("tools");
        item(tools, "periodic", ctrl(KeyEvent.VK_P), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.setMoreVisible(true);
            }
        });
    }

    /** Reads a file into the editor. */
    public void open(String path) {
        panel.startLoader(path, null, 0, false);
        setTitle(new File(path).getName() + " - " + label("title"));
    }

    public void close() {
        panel.exit();
        setVisible(false);
        dispose();
        System.exit(0);
    }

    /**
     * Opens the sketcher, with the file named on the command line if any.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SketchFrame f = new SketchFrame();
                f.setVisible(true);
                f.panel.init(1);
                f.panel.setSaveIniEnabled(true);
                if (args.length > 0)
                    f.open(args[0]);
            }
        });
    }
}
