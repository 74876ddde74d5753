/*
 * Runs the sketcher as a window of its own around one SketchPanel. The constructor makes the
 * panel, and buildMenus then registers the window's own actions (file, undo, edit and clean
 * commands) in a DefaultActionRegistry. It hands that registry to the panel's uif configuration,
 * which builds the menu bar and the general tool bar. A property listener on the panel enables
 * undo and redo from the editor on each "sketch" event, and sets the title after a "loaded" event
 * that open started. The close button and the exit action both end in close, which stops the
 * process.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.actions.atom.AtomChargeListAction;
import beldetia.marvin.sketch.swing.actions.atom.AtomRGroupListAction;
import beldetia.marvin.sketch.swing.actions.atom.CustomMenuAction;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.support.DefaultActionRegistry;
import beldetia.marvin.uif.builder.Configuration;
import beldetia.marvin.uif.controller.impl.ControllerFactory;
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
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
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
    /** The name of the file being opened, for the title once it is read. */
    private String opening;

    public SketchFrame() {
        super(SketchPanel.label("title"));
        // Closing is left to the listener below, so the close button takes the same path as the
        // exit action.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // No navigation-mode map is passed, so the panel uses its own NAVMODES table.
        panel = new SketchPanel(null, 2, null, null, null);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        try {
            // buildMenus must run before updateUndo below, because it is what sets the undo and
            // redo fields.
            buildMenus();
        } catch (Throwable t) {
            // Any failure while reading the configuration or making the actions is rethrown
            // unchecked, so the constructor declares no exceptions.
            throw new IllegalStateException("cannot build the sketcher menus", t);
        }
        panel.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent e) {
                // SketchPanel.editorChanged fires "sketch" after each document or selection
                // change. molLoaded fires "loaded" after a read, and the title changes only if
                // open has recorded a file name.
                if ("sketch".equals(e.getPropertyName()))
                    updateUndo();
                else if ("loaded".equals(e.getPropertyName()) && opening != null)
                    setTitle(opening + " - " + label("title"));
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

    private static KeyStroke ctrl(int key) {
        return KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK);
    }

    /** Registers an action of the window under its id. */
    private static Action action(DefaultActionRegistry r, String id, KeyStroke ks, final ActionListener l) {
        // The listener is wrapped, not subclassed, so each id gets its own Action. Its name is
        // left unset here; register fills it in from the labels under the same id when
        // loadUIConfiguration goes through the registry.
        Action a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        };
        // Actions with no key stroke, such as clean, get no accelerator.
        if (ks != null)
            a.putValue(Action.ACCELERATOR_KEY, ks);
        r.putAction(id, a);
        return a;
    }

    /**
     * Builds the menu bar and the tool bar from the panel's uif configuration, with the actions
     * of the window and those the configuration makes by class.
     */
    private void buildMenus() throws Throwable {
        final SketchPanel p = panel;
        DefaultActionRegistry r = new DefaultActionRegistry();

        action(r, "new", ctrl(KeyEvent.VK_N), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().setDocument(new MDocument(new Molecule()));
                setTitle(label("title"));
            }
        });
        action(r, "open", ctrl(KeyEvent.VK_O), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(p.getDirectory());
                if (fc.showOpenDialog(SketchFrame.this) == JFileChooser.APPROVE_OPTION)
                    open(fc.getSelectedFile().getPath());
            }
        });
        action(r, "saveAs", ctrl(KeyEvent.VK_S), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.saveMolfile(null, null, "saveAs", p.getEditor().getMolForSave(), p.getEditor().getPainter(), false);
            }
        });
        // its menu name is the pattern "${Name} ${program}" of the configuration
        action(r, "exit", ctrl(KeyEvent.VK_Q), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }).putValue("program", label("title"));
        undo = action(r, "undo", ctrl(KeyEvent.VK_Z), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().undo();
            }
        });
        redo = action(r, "redo", ctrl(KeyEvent.VK_Y), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().redo();
            }
        });
        action(r, "delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().deleteSelection();
            }
        });
        action(r, "selectAll", ctrl(KeyEvent.VK_A), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.getEditor().selectAll();
            }
        });
        action(r, "group", ctrl(KeyEvent.VK_G), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.doCreateGroup();
            }
        });
        action(r, "clean", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.doClean(0);
            }
        });
        action(r, "periodic", ctrl(KeyEvent.VK_P), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                p.setMoreVisible(true);
            }
        });
        // Insert builds its own submenu through getMenuItem; the charge and R-group entries wrap
        // list actions of the panel.
        r.putAction("insert", new InsertMenuAction());
        r.putAction("charge", new CustomMenuAction(p, new AtomChargeListAction(p), 10));
        r.putAction("rgroup", new CustomMenuAction(p, new AtomRGroupListAction(p), 11));

        // The configuration is read only after every window action is in the registry, since it
        // binds entries to actions by id.
        Configuration uif = p.loadUIConfiguration(r);
        setJMenuBar(ControllerFactory.createMenuBarController(uif.getMenuBar(), r).getMenuBar());
        JToolBar general = ControllerFactory.createToolBarController(uif.getToolBar("general"), r).getToolBar();
        // The general tool bar sits above the panel and cannot be dragged off.
        general.setFloatable(false);
        getContentPane().add(general, BorderLayout.NORTH);
    }

    /** The Insert menu: the graphics-object commands of the panel's plugger. */
    private class InsertMenuAction extends AbstractAction implements ComponentProvider.MenuItemProvider {
        private static final long serialVersionUID = 1L;

        /**
         * A new submenu filled from the plugger is built on each call, so each menu made from the
         * configuration has its own items.
         */
        public JMenuItem getMenuItem() {
            JMenu menu = new JMenu(this);
            panel.addObjectMenuItems(menu);
            return menu;
        }

        /**
         * Does nothing; the submenu's items carry the commands.
         */
        public void actionPerformed(ActionEvent e) {
        }
    }

    /** Reads a file into the editor; the title names it once it is read. */
    public void open(String path) {
        // Only the file name is kept, for the title. The read runs through the panel, and the
        // title changes when the panel fires "loaded".
        opening = new File(path).getName();
        panel.startLoader(path, null, 0, false);
    }

    public void close() {
        // The panel is told to exit before the window is disposed, and then the process ends.
        panel.exit();
        setVisible(false);
        dispose();
        System.exit(0);
    }

    /**
     * Opens the sketcher, with the file named on the command line if any.
     */
    public static void main(final String[] args) {
        // The window is built and shown on the event dispatch thread. The panel is initialised
        // once the window is visible, and a file named first on the command line is opened last.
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
