/*
 * Puts the editor canvas under a tool bar of drawing tools and ties the sketcher's actions to it.
 * The tool buttons and the inserted graphics-object commands both end in setSketchMode, which
 * installs a tool in the editor and updates the periodic table and the tool tip.
 * loadUIConfiguration reads the uif configuration, registers every action and keeps the ones that
 * follow the editor's state; editorChanged refreshes those and fires the "sketch" property. Popups
 * are built on each request from the configuration's groups and a snapshot of what the pointer is
 * on. The rest maps MolPanel's one-document commands onto the single editor.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.LassoSelectSM;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.support.DefaultActionRegistry;
import beldetia.marvin.uif.builder.Configuration;
import beldetia.marvin.uif.builder.ConfigurationParser;
import beldetia.marvin.uif.builder.ParserException;
import beldetia.marvin.uif.controller.impl.ControllerFactory;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The sketcher panel: the editor canvas with the tool bar. It holds the sketcher's actions,
 * keeps their enablement in step with the editor, and builds the popup menu of the thing under
 * the cursor from them.
 */
public class SketchPanel extends MolPanel implements WindowListener {
    private static final long serialVersionUID = 1L;

    /**
     * The navigation-mode map used when the constructor is given none.
     */
    private static final int[] NAVMODES = {1, 2, 3, 4, 0};
    /**
     * Loaded once for the class; label falls back to the key itself when the key is missing.
     */
    private static final ResourceBundle LABELS = getResourceBundle(SketchPanel.class.getName());
    /** The uif configuration resource of the sketcher's menus, toolbar and popups. */
    public static final String UIF = "beldetia/marvin/sketch/swing/resources/sketch-uif.xml";
    /** The groups of the configuration that make the popup of the thing under the cursor. */
    private static final String[] POPUP_SECTIONS = {"atom", "sgroup", "object", "editorPopup"};

    private final MolEditor editor;
    private final JToolBar toolBar = new JToolBar();
    private final ButtonGroup toolGroup = new ButtonGroup();
    /**
     * Holds every button of toolGroup, so releaseAll can tell its own buttons from other
     * components.
     */
    private final List toolButtons = new ArrayList();
    /** Actions told of every change. */
    private final List stateActions = new ArrayList();
    /** The menus, toolbar and popups of the sketcher, read from {@link #UIF}. */
    private Configuration uif;
    /**
     * The periodic table module, loaded the first time setMoreVisible shows it; it stays null
     * until then, or if loading failed.
     */
    private CallbackIface periodic;
    /**
     * Whether the table is meant to be shown. It stays false when the module cannot be loaded, and
     * windowClosing resets it.
     */
    private boolean moreVisible;
    private MObjectPlugger objectPlugger;

    public SketchPanel(Component container, int cleanDim, UserSettings us, int[] navmodeMap, String navmodeNoneLabel) {
        super(container, cleanDim, us, navmodeMap != null ? navmodeMap : NAVMODES, navmodeNoneLabel);
        // The editor is made before the tool bar, because every tool created in buildToolBar takes
        // it.
        editor = new MolEditor(this, painterCommon);
        setLayout(new BorderLayout());
        setBackground(Color.white);
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
        buildToolBar();
    }

    public SketchPanel(Component container, UserSettings us) {
        this(container, 2, us, null, null);
    }

    public MolEditor getEditor() {
        return editor;
    }

    /** The editor, which does the edits. */
    public MolEditor getCanvas() {
        return editor;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /** @return the label of a resource key, the key itself if there is none */
    public static String label(String key) {
        try {
            return LABELS.getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }

    // ---------------------------------------------------------------- tools

    private void buildToolBar() {
        // setSelected only marks the button. It fires no action event, so this call does not set
        // the editor's tool.
        addTool("select", new LassoSelectSM(editor), MolBond.SINGLE).setSelected(true);
        addTool("single", new AtomSM(editor, new MolAtom(6)), MolBond.SINGLE);
        addTool("double", new AtomSM(editor, new MolAtom(6)), MolBond.DOUBLE);
        addTool("triple", new AtomSM(editor, new MolAtom(6)), MolBond.TRIPLE);
        toolBar.addSeparator();
        // Atomic numbers of the atom tools, labelled by their symbols; each tool gets its own
        // MolAtom.
        int[] atoms = {6, 7, 8, 16, 9, 17, 1};
        for (int i = 0; i < atoms.length; i++)
            addTool(MolAtom.symbolOf(atoms[i]), new AtomSM(editor, new MolAtom(atoms[i])), MolBond.SINGLE);
        JToggleButton more = new JToggleButton(label("periodic"));
        more.setName("periodic");
        more.setMargin(new Insets(2, 4, 2, 4));
        // The periodic button is in the same group, so pressing it releases the current tool
        // button. It only shows the table and leaves the editor's tool as it was.
        more.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setMoreVisible(true);
            }
        });
        toolBar.add(more);
        toolGroup.add(more);
        toolButtons.add(more);
    }

    /**
     * Each button owns one tool instance, which it reuses on every press. The bond type is set on
     * the editor before the tool is installed. keepToolButtons is true because the button group
     * has already selected the pressed button.
     */
    private JToggleButton addTool(String key, final SketchMode sm, final int bondType) {
        final JToggleButton b = new JToggleButton(label(key));
        b.setName(key);
        b.setMargin(new Insets(2, 4, 2, 4));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.setBondType(bondType);
                setSketchMode(sm, true, true, true, true);
            }
        });
        toolBar.add(b);
        toolGroup.add(b);
        toolButtons.add(b);
        return b;
    }

    /**
     * Sets the editor's tool.
     *
     * @param keepToolButtons <code>false</code>: the tool bar's buttons are released (the tool
     * comes from elsewhere)
     * @param updatePeriodic whether the periodic table is to show the tool's atom
     * @param showStatus whether the tool is shown in the status (the tool tip of the canvas)
     * @param repaint whether to repaint
     */
    public void setSketchMode(SketchMode sm, boolean keepToolButtons, boolean updatePeriodic, boolean showStatus,
                              boolean repaint) {
        // A tool that comes from a menu or a paste releases all buttons, so no button stays marked
        // for a tool that is no longer active.
        if (!keepToolButtons)
            releaseAll(null);
        editor.setSketchMode(sm);
        // The table is told only once it exists, and the tool's molecule may be null for tools
        // that put down nothing.
        if (updatePeriodic && periodic != null)
            periodic.callback("setMol", sm.getMol());
        if (showStatus) {
            Molecule m = sm.getMol();
            // The tip shows an element symbol only when the tool puts down a single atom; any
            // other tool sets the tip to null.
            editor.setToolTipText(m != null && m.isAtom() ? m.getAtom(0).getSymbol() : null);
        }
        if (repaint)
            editor.repaint();
    }

    /**
     * Releases the tool bar's buttons except the target.
     */
    public void releaseAll(Component target) {
        // Clearing first and then reselecting leaves at most the target marked. A target that is
        // not one of this bar's buttons leaves none marked.
        toolGroup.clearSelection();
        if (target instanceof AbstractButton && toolButtons.contains(target))
            ((AbstractButton)target).setSelected(true);
    }

    /** @return whether the periodic table is shown */
    public boolean isMoreVisible() {
        return moreVisible;
    }

    /**
     * Shows or hides the periodic table.
     */
    public void setMoreVisible(boolean b) {
        // A call with the value already set does nothing. That is why windowClosing must reset
        // moreVisible when the table's own window closes.
        if (b == moreVisible)
            return;
        if (b && periodic == null) {
            // The module is loaded by name the first time the table is shown. If it cannot be
            // loaded, an error is shown and moreVisible stays false, so a later call tries again.
            periodic = (CallbackIface)MarvinModule.load("sketch.swing.PeriodicFrame", this);
            if (periodic == null) {
                getErrorDisplay().error("The periodic table is not available.", null);
                return;
            }
            // Done once, when the module is first loaded.
            periodic.callback("setSketchPanel", this);
        }
        moreVisible = b;
        if (periodic != null)
            periodic.callback(b ? "show" : "hide", null);
    }

    /** @return the periodic table module, <code>null</code> if not opened yet */
    public CallbackIface getPeriodicTable() {
        return periodic;
    }

    // ---------------------------------------------------------------- actions

    /**
     * Reads the sketcher's uif configuration ({@link #UIF}) with the actions made elsewhere, gives
     * this panel to the actions made by class and registers all actions.
     *
     * @param registry the actions made by the window, under their ids
     */
    public Configuration loadUIConfiguration(final DefaultActionRegistry registry) throws ParserException {
        // groups are named from the labels, items from their actions
        ResourceBundle groupNames = new ResourceBundle() {
            // Takes the id out of a key ending in ".name": the text between the dot before the
            // last segment and ".name". For "menubar.edit.name" the search starts 6 characters
            // from the end, finds the dot after "menubar" and gives "edit". "edit.name", with no
            // earlier dot, also gives "edit". A label is returned only for an id that has no
            // action and has a key in LABELS. Otherwise the result is null, so
            // ResourceBundle.getObject reports the key as missing.
            protected Object handleGetObject(String key) {
                String id = key.endsWith(".name") ? key.substring(key.lastIndexOf('.', key.length() - 6) + 1,
                                                                  key.length() - 5) : null;
                return id != null && registry.getAction(id) == null && LABELS.containsKey(id) ? label(id) : null;
            }

            public java.util.Enumeration<String> getKeys() {
                // The bundle lists no keys; it answers only direct lookups through
                // handleGetObject.
                return java.util.Collections.emptyEnumeration();
            }
        };
        uif = ConfigurationParser.parse(UIF, groupNames, registry);
        // Actions the configuration made by class have no panel yet and get this one. Every
        // action, including the window's own, is then registered under its registry id.
        for (Iterator it = registry.getActions().iterator(); it.hasNext();) {
            Action a = (Action)it.next();
            if (a instanceof AbstractSketchAction && ((AbstractSketchAction)a).getPanel() == null)
                ((AbstractSketchAction)a).setSketchPanel(this);
            register(a, registry.getID(a));
        }
        // Applied only after every action is registered and named.
        uif.apply();
        return uif;
    }

    /**
     * Adds an action (named from the labels) to the panel: it is told of the editor's changes.
     */
    public Action register(Action a, String key) {
        // A name the action already has is kept. Otherwise the label of its id is used, or the id
        // itself when the labels lack it.
        if (key != null && a.getValue(Action.NAME) == null)
            a.putValue(Action.NAME, label(key));
        // Only selection and context actions follow the editor's state; other actions are
        // registered but not tracked.
        if (a instanceof AbstractSelectionAction || a instanceof AbstractContextAction)
            stateActions.add(a);
        // Called at once, so a new action starts with the enablement of the current state instead
        // of waiting for the next change.
        updateState(a);
        return a;
    }

    private static void updateState(Action a) {
        // The two kinds are told in different ways: selection actions recompute from the editor,
        // and context actions get a STATE event whose source is the action.
        if (a instanceof AbstractSelectionAction)
            ((AbstractSelectionAction)a).stateChanged();
        else if (a instanceof AbstractContextAction)
            ((AbstractContextAction)a).stateChanged(new SketchChangeEvent(a, SketchChangeEvent.STATE));
    }

    /** Called by the editor after every change of the document or the selection. */
    public void editorChanged() {
        for (Iterator it = stateActions.iterator(); it.hasNext();)
            updateState((Action)it.next());
        // SketchFrame listens for this to refresh undo and redo; the event carries no values.
        firePropertyChangeEvent("sketch", null, null);
    }

    /**
     * Shows the popup menu of the thing under the cursor.
     */
    public void showEditorPopup(Component c, int x, int y) {
        // Nothing is built when popup menus are disabled, and an empty popup is not shown.
        if (!arePopupMenusEnabled())
            return;
        JPopupMenu p = createPopup(createContext());
        if (p.getComponentCount() > 0)
            p.show(c, x, y);
    }

    /**
     * @return the context of the pointer: the pointed atom, its S-group, the pointed object and
     * the selection
     */
    public Context createContext() {
        // Captured now, so the popup's items act on what was under the cursor when the popup
        // opened, even if the pointer moves later.
        final MolAtom atom = editor.getPointedAtom();
        final Sgroup sg = editor.getPointedSgroup();
        final MObject obj = editor.getPointedObject();
        final MSelectionDocument sel = editor.getSelectionDocument();
        return new Context() {
            public Object lookup(Class type) {
                if (type == MolAtom.class)
                    return atom;
                if (type == Sgroup.class)
                    return sg;
                // A DataSgroup is returned only for a data group, so items that need one get no
                // context for other S-groups.
                if (type == DataSgroup.class)
                    return sg instanceof DataSgroup ? sg : null;
                if (type == MObject.class)
                    return obj;
                if (type == MSelectionDocument.class)
                    return sel;
                return null;
            }
        };
    }

    /**
     * @return the popup of the context: the atom, S-group, object and editor popups of the uif
     * configuration, each with the items that have a form for the context
     */
    public JPopupMenu createPopup(Context ctx) {
        // Sections are joined in the order of POPUP_SECTIONS. uif is set only by
        // loadUIConfiguration, which must have run before the first popup.
        DefaultItemGroup sections = new DefaultItemGroup("contextPopup");
        try {
            for (int i = 0; i < POPUP_SECTIONS.length; i++)
                sections.add(uif.getGroup(POPUP_SECTIONS[i]));
        } catch (ParserException ex) {
            // A group the configuration lacks is rethrown unchecked, with the parser's message.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return ControllerFactory.createPopupController(sections, uif.getRegistry(), ctx).getPopup();
    }

    // ---------------------------------------------------------------- graphics object commands

    /**
     * @return the graphics-object insert commands, read from the plugger's XML
     */
    public MObjectPlugger getObjectPlugger() {
        // Made and initialised on first use, then shared by all later calls.
        if (objectPlugger == null) {
            objectPlugger = new MObjectPlugger();
            objectPlugger.init(null);
        }
        return objectPlugger;
    }

    /**
     * Adds the insert commands of the plugger to the menu, in its folders.
     */
    public void addObjectMenuItems(JMenu menu) {
        MObjectPlugger p = getObjectPlugger();
        for (int i = 0; i < p.getCommandCount(); i++) {
            final CommandPlugger.Command c = p.getCommandAt(i);
            JMenu m = menu;
            // A command in a known folder goes into a submenu, found by its component name or made
            // and named the first time it is needed. A command with no folder, or with an unknown
            // one, goes into the menu itself. With two commands in one folder, the first creates
            // the submenu and the second finds it by name.
            if (c.getFolder() != null && p.isFolder(c.getFolder())) {
                m = null;
                for (int k = 0; k < menu.getItemCount(); k++)
                    if (menu.getItem(k) instanceof JMenu && c.getFolder().equals(menu.getItem(k).getName()))
                        m = (JMenu)menu.getItem(k);
                if (m == null) {
                    m = new JMenu(p.getLabel(c.getFolder()));
                    m.setName(c.getFolder());
                    menu.add(m);
                }
            }
            JMenuItem it = new JMenuItem(p.getLabel(c.getNameKey()));
            it.setName(c.getNameKey());
            it.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // A menu tool releases the tool bar's buttons. If the tool cannot be made,
                        // the error is shown rather than thrown, and the current tool stays.
                        setSketchMode(createSketchMode(c), false, false, true, true);
                    } catch (Exception ex) {
                        getErrorDisplay().error("Cannot start the tool " + c.getSketchModeName(), ex);
                    }
                }
            });
            m.add(it);
        }
    }

    /**
     * @return the tool of a command: its class (in this package if the name is short) made with
     * the editor, and given a copy of the command's object
     */
    public SketchMode createSketchMode(CommandPlugger.Command c) throws ReflectiveOperationException {
        String name = c.getSketchModeName();
        // A name without a dot is taken as a class of the sketch package, so "XSM" becomes
        // "beldetia.marvin.sketch.XSM".
        Class k = Class.forName(name.indexOf('.') >= 0 ? name : "beldetia.marvin.sketch." + name);
        Constructor ctor = k.getDeclaredConstructor(new Class[] {MolEditor.class});
        // The constructor that takes the editor may be non-public, so it is made accessible before
        // use.
        ctor.setAccessible(true);
        SketchMode sm = (SketchMode)ctor.newInstance(new Object[] {editor});
        // Object tools need the command's graphics object. Each tool gets a clone, so drawing
        // never changes the command's own object.
        if (sm instanceof MObjectSM) {
            if (c.getMObject() == null)
                throw new IllegalArgumentException("no graphics object for the command " + c.getNameKey());
            ((MObjectSM)sm).initMObject((MObject)c.getMObject().clone());
        }
        return sm;
    }

    // ---------------------------------------------------------------- edits asked by actions

    public void doExpandSgroup(Object e) {
        // The flag means contract: false expands and true contracts. The argument must be an
        // SgroupPO, or the cast fails.
        editor.contractOrExpand((SgroupPO)e, false);
    }

    public void doContractSgroup(Object e) {
        editor.contractOrExpand((SgroupPO)e, true);
    }

    public void doRemoveSgroup(SgroupPO po) {
        editor.removeSgroup(po);
    }

    public void doUngroupSgroup(SgroupPO po) {
        editor.ungroupSgroup(po);
    }

    public void doMergeBrackets() {
        editor.mergeBrackets();
    }

    /**
     * Asks the field name and value of a data group.
     */
    public void doEditData(DataSgroup sg) {
        // Both prompts are shown before any edit, and cancelling either one leaves the data group
        // unchanged.
        String f = askText(label("dataField"), sg.getFieldName());
        if (f == null)
            return;
        String v = askText(label("dataValue"), sg.getData());
        if (v == null)
            return;
        editor.editData(sg, f, v);
    }

    /**
     * Makes the selection an abbreviation group, asking its name.
     */
    public void doCreateGroup() {
        // An empty selection gets a warning instead of an empty group.
        if (editor.getSelectionDocument().getMainMoleculeGraph().getAtomCount() == 0) {
            getErrorDisplay().warning(label("group"), label("noSelection"));
            return;
        }
        String name = askText(label("groupName"), "");
        // Cancel or a blank name makes no group; the name is stored trimmed.
        if (name != null && name.trim().length() > 0)
            editor.createGroup(name.trim());
    }

    /**
     * @return the text typed, <code>null</code> if cancelled
     */
    public String askText(String title, String initial) {
        // JOptionPane returns null on cancel; the title also serves as the prompt.
        return (String)JOptionPane.showInputDialog(this, title, title, JOptionPane.PLAIN_MESSAGE, null, null, initial);
    }

    // ---------------------------------------------------------------- WindowListener (periodic table)

    public void windowClosing(WindowEvent e) {
        // Acts only on the table's own window while it is shown. This keeps moreVisible in step,
        // so the next setMoreVisible(true) is not ignored.
        if (periodic != null && e.getWindow() == periodic.callback("getWindow", null) && moreVisible) {
            moreVisible = false;
            periodic.callback("hide", null);
        }
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    // ---------------------------------------------------------------- MolPanel

    public int getMolCount() {
        // There is always exactly one document, so getDocument answers only index 0 and returns
        // null for any other.
        return 1;
    }

    public MDocument getDocument(int n) {
        return n == 0 ? editor.getDocument() : null;
    }

    public Molecule getMol() {
        return editor.getMol();
    }

    /**
     * Shows a molecule (a copy of it) in the editor.
     */
    public void setMol(Molecule m) {
        // A copy is shown, so later edits do not touch the caller's molecule, and null shows an
        // empty molecule. The copy's document is used when it has one; otherwise a new one is made
        // around it.
        Molecule c = m != null ? m.cloneMolecule() : new Molecule();
        editor.setDocument(c.getDocument() != null ? c.getDocument() : new MDocument(c));
    }

    public void molLoaded(Molecule[] mols, long id) {
        // Only the first molecule read is shown. "loaded" is fired only in that case, and
        // SketchFrame uses it to set its title.
        super.molLoaded(mols, id);
        if (mols != null && mols.length > 0 && mols[0] != null) {
            Molecule m = mols[0];
            editor.setDocument(m.getDocument() != null ? m.getDocument() : new MDocument(m));
            firePropertyChangeEvent("loaded", null, null);
        }
    }

    public void repaintMolComponent(int d) {
        editor.repaint();
    }

    protected void repaintMols() {
        if (editor != null)
            editor.repaint();
    }

    public String getHelpSetLocation() {
        return "beldetia/marvin/help/sketch.hs";
    }

    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    public String getProgName() {
        return "Sketcher";
    }

    public String getAboutPath() {
        return "/beldetia/marvin/help/sketch.html";
    }

    /**
     * These defaults read and write the sketcher's own keys of the user settings.
     */
    public Color getDefaultMolbg() {
        return getUserSettings().getSketchMolbg2d();
    }

    public void setDefaultMolbg(Color bg) {
        setSketchMolbg2d(bg);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String value) {
        setSketchImplicitH(value);
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    public String getDefaultRendering() {
        return getUserSettings().getSketchRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        setSketchRendering2d(rendering);
    }

    public String getDefaultRenderingPropertyName() {
        return "sketchRendering2d";
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String value) {
        setSketchColorScheme(value);
    }

    /**
     * Navigation modes, transform modes and read enablement have no effect in the sketcher.
     */
    public void setDefaultNavmode(String mode) {
    }

    protected void nextTransformMode() {
    }

    protected void checkReadEnableActions(boolean enable) {
    }

    protected void setMarvinCursor(Cursor c) {
        editor.setCursor(c);
    }

    public void doSaveImage() {
        // The chooser gets the canvas width, or 400 while the canvas has no size yet.
        if (!showSaveImageFileChooser(editor.getWidth() > 0 ? editor.getWidth() : 400))
            return;
        try {
            // Each side is at least 1, because BufferedImage rejects zero sizes; the canvas is
            // painted onto an opaque RGB image.
            BufferedImage img = new BufferedImage(Math.max(1, editor.getWidth()), Math.max(1, editor.getHeight()),
                                                  BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            editor.paint(g);
            g.dispose();
            getSaveImageTool().saveImage(img);
        } catch (IOException ex) {
            getErrorDisplay().error("Cannot save image", ex);
        }
    }

    public void doOpenMSpace() {
        getErrorDisplay().warning(getProgName(), label("no3d"));
    }

    public void doSource() {
        editSource(editor.getDocument(), 0, editor.getPainter());
    }

    public void doCopy() {
        try {
            // The last argument names the clipboard format. Copy errors are shown, not thrown.
            setMClipboardMol(editor.getDocument(), editor.getPainter(), "mrv");
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot copy", ex);
        }
    }

    public void doCopySMILES() {
        try {
            setMClipboardMol(editor.getDocument(), editor.getPainter(), "smiles");
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot copy", ex);
        }
    }

    public void doCopyAs() {
        try {
            setMClipboardMol(editor.getDocument(), editor.getPainter(), "dialog");
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot copy", ex);
        }
    }

    public void doPaste() {
        try {
            Molecule m = getMClipboardMol();
            // The pasted molecule becomes a tool that puts it down, and the tool bar's buttons are
            // released; an empty clipboard does nothing.
            if (m != null)
                setSketchMode(editor.createSM(m, true, this), false, false, true, true);
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot paste", ex);
        }
    }

    public void doAromatize(boolean clean) {
        // true selects "aromatize" and false selects "aromatize-keep". The molecule is changed in
        // place, so historize is called on the editor afterwards.
        aromatize(new Molecule[] {getMol()}, clean ? "aromatize" : "aromatize-keep");
        editor.historize();
    }

    public void doRegenBonds() {
        if (regenBonds(0))
            editor.repaint();
    }

    public void doHydrogenize(boolean add) {
        getMol().hydrogenize(add);
        editor.historize();
    }

    public void doClean(int clean) {
        cleanActionPerformed(getCleanDim(), clean);
    }

    protected void clean(int cleanDim) {
        try {
            // Always cleans in two dimensions with the 2D options, whatever cleanDim is; failures
            // are shown, not thrown.
            getMol().clean(2, getCleanOpts(2));
            editor.historize();
        } catch (RuntimeException ex) {
            getErrorDisplay().error("Cannot clean in 2D", ex);
        }
    }

    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }

    public void doClean3dSelConf() {
        getErrorDisplay().warning(getProgName(), label("no3d"));
    }

    public void doResetView() {
        editor.repaint();
    }

    public void updateMol(int icell, Molecule newMol) {
        // A different molecule replaces the editor's document; the same molecule, or null, only
        // repaints.
        if (newMol != null && newMol != getMol())
            editor.setDocument(newMol.getDocument() != null ? newMol.getDocument() : new MDocument(newMol));
        else
            editor.repaint();
    }

    public void updateConformerGrinvCC(Molecule transMol) {
        editor.repaint();
    }

    public Object[] getLoadSaveArgs(File f, String format, String command, Molecule mol) {
        Object[] args = new Object[5];
        args[LS_FILE] = f;
        args[LS_FMT] = format;
        args[LS_CMD] = command;
        // The slots are indexed by MolPanel's LS_ constants. With no molecule given, the editor's
        // molecule for saving is used, and the count is always 1.
        args[LS_MOL] = mol != null ? mol : editor.getMolForSave();
        args[LS_MOLCOUNT] = Integer.valueOf(1);
        return args;
    }

    public void actionPerformed(ActionEvent e) {
    }

    // one page: the page commands have nothing to do
    public void doFirstPage() {
    }

    public void doLastPage() {
    }

    public void doNextPage() {
    }

    public void doPreviousPage() {
    }

    public void doGoToPage() {
    }

    public void doGoToPageFromMenu() {
    }

    public void doFitPage() {
    }

    public void doFitPageWidth() {
    }

    public void doFitPageHeight() {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
