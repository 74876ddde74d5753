/*
 * Drives a real, visible SketchFrame as a user would, sharing one frame, panel and editor that
 * setUp builds on the event thread for all tests. Mouse events go straight to the editor's
 * listener methods, and menu items and tool bar buttons are found by component name and clicked;
 * submenus built on opening are filled by firing their menu listeners first. Each test body runs
 * inside edt, and most start with File › New because the editor state carries over between tests.
 * The periodic table test runs in two event-thread steps with a pause so the table window can
 * appear.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.Assert.*;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRectangle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sketcher window driven as a user does (mouse events on the canvas, menus, popups, the
 * periodic table), under a display (Xvfb).
 */
public class SketchPanelTest {
    /**
     * Set in setUp and shared by every test.
     */
    private static SketchFrame frame;
    private static SketchPanel panel;
    private static MolEditor ed;

    @BeforeClass
    public static void setUp() throws Exception {
        // The temp file is deleted to leave a unique path that does not exist yet, used as the
        // settings directory.
        File dir = File.createTempFile("sketch", "");
        dir.delete();
        System.setProperty("beldetia.marvin.settingsDir", dir.getPath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new SketchFrame();
                frame.setVisible(true);
                panel = frame.getSketchPanel();
                panel.init(1);
                ed = panel.getEditor();
            }
        });
    }

    @AfterClass
    public static void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            // Disposes every window left open, the periodic table and any dialogs included.
            public void run() {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }

    /**
     * Unlike Runnable, a step may throw checked exceptions.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs s on the event thread and waits; a checked exception is kept in the array and rethrown
     * on the test thread, while errors such as failed assertions come back from invokeAndWait as
     * InvocationTargetException.
     */
    private static void edt(final Step s) throws Exception {
        final Exception[] ex = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    s.run();
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        });
        if (ex[0] != null)
            throw ex[0];
    }

    /**
     * An event with the editor as source, button 1, one click, and the button-1-down modifier only
     * on drags.
     */
    private static MouseEvent ev(int id, int x, int y) {
        return new MouseEvent(ed, id, 0, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1,
                              false, MouseEvent.BUTTON1);
    }

    /**
     * Press and release at the same point is a click; otherwise two drags go between, so drag(100,
     * 100, 150, 100) drags through (125, 100) and ends at (150, 100).
     */
    private static void drag(int x1, int y1, int x2, int y2) {
        ed.mouseMoved(ev(MouseEvent.MOUSE_MOVED, x1, y1));
        ed.mousePressed(ev(MouseEvent.MOUSE_PRESSED, x1, y1));
        if (x1 != x2 || y1 != y2) {
            ed.mouseDragged(ev(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2));
            ed.mouseDragged(ev(MouseEvent.MOUSE_DRAGGED, x2, y2));
        }
        ed.mouseReleased(ev(MouseEvent.MOUSE_RELEASED, x2, y2));
    }

    /** Clicks the tool bar button or menu item of that name. */
    private static AbstractButton find(Container c, String name) {
        // A JMenu keeps its items in its popup, so they are reached through getMenuComponents, not
        // getComponents; buttons match by component name, not text.
        Component[] cs = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && name.equals(cs[i].getName()))
                return (AbstractButton)cs[i];
            if (cs[i] instanceof Container) {
                AbstractButton b = find((Container)cs[i], name);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Top-level menu matched by component name.
     */
    private static JMenu menu(String name) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            if (name.equals(frame.getJMenuBar().getMenu(i).getName()))
                return frame.getJMenuBar().getMenu(i);
        return null;
    }

    /** Opens a submenu (its items are made on opening) and clicks the item of that label. */
    private static void choose(JMenu m, String label) {
        // Firing menuSelected lets listeners build the items made on opening.
        for (MenuListener l : m.getMenuListeners())
            l.menuSelected(new MenuEvent(m));
        for (int i = 0; i < m.getItemCount(); i++) {
            JMenuItem it = m.getItem(i);
            // a stable isotope is marked with a star
            if (it != null && it.isVisible() && (label.equals(it.getText()) || (label + " *").equals(it.getText()))) {
                // A found item must be enabled before it is clicked.
                assertTrue(label + " enabled", it.isEnabled());
                it.doClick();
                return;
            }
        }
        fail("no item " + label + " in " + m.getText());
    }

    /**
     * Popup submenus are matched by their visible text.
     */
    private static JMenu popupMenu(JPopupMenu p, String label) {
        for (int i = 0; i < p.getComponentCount(); i++)
            if (p.getComponent(i) instanceof JMenu && label.equals(((JMenu)p.getComponent(i)).getText()))
                return (JMenu)p.getComponent(i);
        fail("no submenu " + label + " in the popup");
        return null;
    }

    /**
     * Moves the pointer there first so the popup context is built for what lies under it.
     */
    private static JPopupMenu popupAt(int x, int y) {
        ed.mouseMoved(ev(MouseEvent.MOUSE_MOVED, x, y));
        return panel.createPopup(panel.createContext());
    }

    private static Molecule mol() {
        return ed.getMol();
    }

    @Test
    public void drawSelectDeleteUndoRedo() throws Exception {
        edt(new Step() {
            public void run() {
                find(menu("file"), "new").doClick();
                find(panel.getToolBar(), "single").doClick();
                // A click with the single-bond tool on empty canvas makes one atom.
                drag(100, 100, 100, 100);
                assertEquals(1, mol().getAtomCount());
                find(menu("edit"), "undo").doClick();
                assertEquals(0, mol().getAtomCount());
                // A drag from empty space makes two atoms and a bond.
                drag(100, 100, 150, 100);
                assertEquals(2, mol().getAtomCount());
                assertEquals(1, mol().getBondCount());
                MolAtom a = mol().getAtom(1);
                // Repeating the drag over the same two atoms must not add a second bond.
                drag(100, 100, 150, 100);
                assertEquals("a bond to an atom is drawn once", 1, mol().getBondCount());
                // With the N button chosen, a click on atom 0 changes its element to nitrogen, 7.
                find(panel.getToolBar(), "N").doClick();
                drag(100, 100, 100, 100);
                assertEquals(7, mol().getAtom(0).getAtno());
                find(panel.getToolBar(), "single").doClick();
                // The bond's midpoint in model coordinates, turned into screen pixels; a click
                // there with the single tool raises the bond to order 2.
                java.awt.Point p = ed.toScreen((mol().getAtom(0).getX() + a.getX()) / 2, a.getY());
                drag(p.x, p.y, p.x, p.y);
                assertEquals(2, mol().getBond(0).getType());
                find(menu("edit"), "undo").doClick();
                assertEquals(1, mol().getBond(0).getType());
                find(menu("edit"), "redo").doClick();
                assertEquals(2, mol().getBond(0).getType());
                // lasso around the first atom only, then delete it
                find(panel.getToolBar(), "select").doClick();
                // The lasso square from (80, 80) to (120, 120) encloses the atom at (100, 100) but
                // not the one at (150, 100).
                ed.mousePressed(ev(MouseEvent.MOUSE_PRESSED, 80, 80));
                int[][] pts = {{120, 80}, {120, 120}, {80, 120}};
                for (int[] q : pts)
                    ed.mouseDragged(ev(MouseEvent.MOUSE_DRAGGED, q[0], q[1]));
                ed.mouseReleased(ev(MouseEvent.MOUSE_RELEASED, 80, 120));
                assertEquals(1, ed.getSelectionDocument().getMainMoleculeGraph().getAtomCount());
                // Deleting the selected atom also removes its bond.
                find(menu("edit"), "delete").doClick();
                assertEquals(1, mol().getAtomCount());
                assertEquals(0, mol().getBondCount());
                find(menu("edit"), "undo").doClick();
                assertEquals(2, mol().getAtomCount());
                find(menu("file"), "new").doClick();
                // File › New also empties the undo history.
                assertFalse(ed.isUndoable());
            }
        });
    }

    @Test
    public void atomLandsWhereClickedBesideAMoleculeFarRight() throws Exception {
        edt(new Step() {
            public void run() {
                Molecule m = new Molecule();
                // An atom at model x = 100, far right of the view, must not shift where the next
                // atom lands.
                m.add(new MolAtom(6, 100, 0, 0));
                ed.setDocument(new beldetia.struc.MDocument(m));
                find(panel.getToolBar(), "single").doClick();
                drag(100, 100, 100, 100);
                MolAtom a = mol().getAtom(1);
                // The new atom is placed exactly at the clicked pixel (100, 100).
                assertEquals(new java.awt.Point(100, 100), ed.toScreen(a.getX(), a.getY()));
            }
        });
    }

    @Test
    public void undoAcrossClean() throws Exception {
        edt(new Step() {
            public void run() {
                find(menu("file"), "new").doClick();
                find(panel.getToolBar(), "single").doClick();
                drag(100, 100, 100, 100);
                // Two separate atoms; 2D cleaning must move the second one's y by more than 0.1.
                drag(300, 250, 300, 250);
                double y = mol().getAtom(1).getY();
                panel.clean(2);
                assertNotEquals(y, mol().getAtom(1).getY(), 0.1);
                // The first undo restores the pre-clean coordinates, the second removes the second
                // atom, and two redos reapply both steps.
                find(menu("edit"), "undo").doClick();
                assertEquals(y, mol().getAtom(1).getY(), 1e-9);
                find(menu("edit"), "undo").doClick();
                assertEquals(1, mol().getAtomCount());
                find(menu("edit"), "redo").doClick();
                find(menu("edit"), "redo").doClick();
                assertNotEquals(y, mol().getAtom(1).getY(), 0.1);
            }
        });
    }

    @Test
    public void atomMenusAndPopup() throws Exception {
        edt(new Step() {
            public void run() {
                find(menu("file"), "new").doClick();
                find(panel.getToolBar(), "single").doClick();
                // Bond from (200, 200) to (250, 200); atom 0 is at (200, 200), where every popup
                // below is opened.
                drag(200, 200, 250, 200);
                MolAtom a = mol().getAtom(0);
                JPopupMenu p = popupAt(200, 200);
                choose(popupMenu(p, "Charge"), "+2");
                assertEquals(2, a.getCharge());
                choose(popupMenu(popupAt(200, 200), "Isotope"), "C-13");
                assertEquals(13, a.getMassno());
                choose(popupMenu(popupAt(200, 200), "Map"), "M7");
                assertEquals(7, a.getAtomMap());
                choose(popupMenu(popupAt(200, 200), "Enhanced Stereo"), "AND2");
                // AND2 is stored as group type 3 and group number 2.
                assertEquals(3, a.getStereoGroupType());
                assertEquals(2, a.getStereoGroupNumber());
                // the Atom menu works on the selected atom
                find(panel.getToolBar(), "select").doClick();
                // In select mode a click on atom 0 selects it for the Atom menu.
                drag(200, 200, 200, 200);
                find(menu("atom"), "rad1").doClick();
                assertEquals(1, a.getRadical());
                // The radical item is a toggle whose selected state follows the atom.
                assertTrue(find(menu("atom"), "rad1").isSelected());
                find(menu("atom"), "rsRetained").doClick();
                assertEquals(2, a.getReactionStereo());
                // Choosing R5 turns the atom into an R-group atom with number 5.
                choose((JMenu)find(menu("atom"), "rgroup"), "R5");
                assertEquals(MolAtom.RGROUP, a.getAtno());
                assertEquals(5, a.getRgroup());
                find(menu("atom"), "RemoveAtomAction").doClick();
                assertEquals(1, mol().getAtomCount());
                // Undoing the removal brings the atom back with its R-group number kept.
                find(menu("edit"), "undo").doClick();
                assertEquals(2, mol().getAtomCount());
                assertEquals(5, mol().getAtom(0).getRgroup());
            }
        });
    }

    /** Atom › Link Node › L1-3 on the middle of three atoms, saved as a molfile and opened again. */
    @Test
    public void linkNodeIsSavedAndOpened() throws Exception {
        // Temporary molfile, removed when the JVM exits.
        final File f = File.createTempFile("link", ".mol");
        f.deleteOnExit();
        edt(new Step() {
            public void run() {
                find(menu("file"), "new").doClick();
                find(panel.getToolBar(), "single").doClick();
                // First bond of the chain; its second atom's screen point is the start of the next
                // drag, giving three atoms.
                drag(100, 400, 150, 400);
                java.awt.Point p = ed.toScreen(mol().getAtom(1).getX(), mol().getAtom(1).getY());
                drag(p.x, p.y, p.x + 40, p.y - 30);
                assertEquals(3, mol().getAtomCount());
                find(panel.getToolBar(), "select").doClick();
                // A click on the middle atom selects it for the Link Node menu.
                drag(p.x, p.y, p.x, p.y);
                choose((JMenu)find(menu("atom"), "linkNode"), "L1-3");
                panel.saveMolfile(f, null, "saveAs", ed.getMolForSave(), ed.getPainter(), false, false);
                find(menu("file"), "new").doClick();
                // The file may load after this call returns, so the wait below runs outside the
                // event thread.
                frame.open(f.getPath());
            }
        });
        // Polls from the test thread for up to about ten seconds until the reopened molecule has
        // atoms.
        for (int i = 0; i < 100 && mol().getAtomCount() == 0; i++)
            Thread.sleep(100);
        MolAtom a = mol().getAtom(1);
        assertTrue(a.isLinkNode());
        assertEquals(1, a.getMinRepetitions());
        assertEquals(3, a.getMaxRepetitions());
        // the outer bonds reach the expansion: three repeats of the middle atom give pentane
        beldetia.enumeration.ExpansionUtil.insertLinkPart(mol(), a, 3, false);
        assertEquals("C5H12", mol().getFormula());
    }

    @Test
    public void groupsAndObjects() throws Exception {
        edt(new Step() {
            public void run() throws Exception {
                find(menu("file"), "new").doClick();
                find(panel.getToolBar(), "single").doClick();
                // Two drags build a three-atom chain that is then selected and grouped as "Pr".
                drag(100, 300, 150, 300);
                drag(150, 300, 200, 300);
                find(menu("edit"), "selectAll").doClick();
                assertNotNull(ed.createGroup("Pr"));
                AbstractButton contract = find(menu("sgroup"), "ContractSGroupAction");
                assertTrue(contract.isEnabled());
                // Contracting shows the group as a single atom labelled "Pr".
                contract.doClick();
                assertEquals(1, mol().getAtomCount());
                assertEquals("Pr", mol().getAtom(0).getSymbol());
                // a contracted group comes back contracted from the history
                find(menu("edit"), "undo").doClick();
                assertEquals(3, mol().getAtomCount());
                find(menu("edit"), "redo").doClick();
                assertEquals(1, mol().getAtomCount());
                // Expanding brings the three atoms back.
                find(menu("sgroup"), "ExpandSGroupAction").doClick();
                assertEquals(3, mol().getAtomCount());
                ed.clearSelection();
                // With nothing selected, the popup at the middle atom must offer Ungroup, which
                // removes the group but keeps the atoms.
                JPopupMenu p = popupAt(150, 300);
                boolean ungroup = false;
                for (int i = 0; i < p.getComponentCount(); i++)
                    if (p.getComponent(i) instanceof JMenuItem && "Ungroup".equals(((JMenuItem)p.getComponent(i)).getText())) {
                        ((JMenuItem)p.getComponent(i)).doClick();
                        ungroup = true;
                    }
                assertTrue("Ungroup in the popup", ungroup);
                assertEquals(0, mol().getSgroupCount());
                assertEquals(3, mol().getAtomCount());

                // a rectangle and a line from the Insert menu, then z-order
                find(menu("insert"), "rectangle").doClick();
                assertTrue(ed.getSketchMode() instanceof MObjectSM);
                // The Insert menu puts the sketcher in object mode, and a drag draws the
                // rectangle; the line follows the same way.
                drag(50, 50, 120, 90);
                find(menu("insert"), "line").doClick();
                drag(60, 150, 140, 150);
                // Three objects, the new line last at index 2.
                assertEquals(3, ed.getDocument().getObjectCount());
                MObject line = ed.getDocument().getObject(2);
                find(panel.getToolBar(), "select").doClick();
                // A click on the line's midpoint selects it.
                drag(100, 150, 100, 150);
                assertTrue(line.isSelected());
                // Moving the line to the back puts it at index 1 and the rectangle at index 2;
                // index 0 is left where it was.
                find(menu("object"), "MoveObjectToBackAction").doClick();
                assertSame(line, ed.getDocument().getObject(1));
                assertTrue(ed.getDocument().getObject(2) instanceof MRectangle);
                // Removing the selected line leaves two objects.
                find(menu("object"), "RemoveObjectAction").doClick();
                assertEquals(2, ed.getDocument().getObjectCount());
            }
        });
    }

    @Test
    public void displayOptions() throws Exception {
        edt(new Step() {
            public void run() {
                // Compared with the state before the click, as earlier tests may have changed the
                // shared panel.
                boolean ez = panel.isEzVisible();
                AbstractButton it = find(menu("view"), "ezLabels");
                it.doClick();
                assertEquals(!ez, panel.isEzVisible());
                assertEquals(!ez, it.isSelected());
                find(menu("view"), "mono").doClick();
                assertEquals("mono", panel.getColorScheme());
                assertTrue(find(menu("view"), "mono").isSelected());
                assertFalse(find(menu("view"), "cpk").isSelected());
                find(menu("view"), "sticks").doClick();
                assertEquals("sticks", panel.getRendering());
                find(menu("view"), "chiralityAll").doClick();
                // chiralityAll sets chirality support to 2.
                assertEquals(2, panel.getChiralitySupport());
            }
        });
    }

    @Test
    public void periodicTable() throws Exception {
        edt(new Step() {
            public void run() {
                // Shows the periodic table; the pause lets its window appear before the next
                // event-thread step.
                panel.setMoreVisible(true);
            }
        });
        Thread.sleep(300);
        edt(new Step() {
            public void run() {
                // The table's window is reached through its callback.
                Window d = (Window)panel.getPeriodicTable().callback("getWindow", null);
                assertTrue(d.isVisible());
                AtomButton fe = null;
                JTextField text = null;
                java.util.List<Component> all = new java.util.ArrayList<Component>();
                // All components of the window, flattened so the Fe button and the query field can
                // be picked out.
                collect(d, all);
                for (Component c : all) {
                    // The iron button is the one with atomic number 26.
                    if (c instanceof AtomButton && ((AtomButton)c).getAtNo() == 26)
                        fe = (AtomButton)c;
                    if (c instanceof JTextField)
                        text = (JTextField)c;
                }
                fe.doClick();
                // The button's mouse listeners also get a release, which doClick does not send.
                release(fe);
                assertEquals(26, ed.getSketchMode().getMol().getAtom(0).getAtno());
                // typed in the query field with no type chosen: "R5" is an R-group label; "RR5"
                // is not, and becomes a pseudo atom
                panel.getPeriodicTable().callback("releaseAll", null);
                type(text, "R5");
                MolAtom r = ed.getSketchMode().getMol().getAtom(0);
                assertEquals(MolAtom.RGROUP, r.getAtno());
                assertEquals(5, r.getRgroup());
                panel.getPeriodicTable().callback("releaseAll", null);
                type(text, "RR5");
                MolAtom ps = ed.getSketchMode().getMol().getAtom(0);
                // "RR5" is no R-group label, so it becomes atomic number 117 with the typed text
                // kept as its alias.
                assertEquals(117, ps.getAtno());
                assertEquals("RR5", ps.getAliasstr());
                // Escape in the sketcher closes the table, not the sketcher
                Object key = panel.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .get(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
                panel.getActionMap().get(key).actionPerformed(
                    new java.awt.event.ActionEvent(panel, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
                assertFalse(d.isVisible());
                assertFalse(panel.isMoreVisible());
                assertTrue(frame.isVisible());
            }
        });
    }

    /**
     * Depth-first, each component added before its children.
     */
    private static void collect(Container c, java.util.List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container)
                collect((Container)k, out);
        }
    }

    /**
     * A synthetic button-1 release at (1, 1) sent directly to every mouse listener of b.
     */
    private static void release(Component b) {
        MouseEvent e = new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
        for (MouseListener l : b.getMouseListeners())
            l.mouseReleased(e);
    }

    /**
     * Replays a key press, the text change and a key release to the field's key listeners, using
     * the same KEY_RELEASED event object for both calls.
     */
    private static void type(JTextField t, String s) {
        KeyEvent e = new KeyEvent(t, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_5, '5');
        for (KeyListener l : t.getKeyListeners())
            l.keyPressed(e);
        t.setText(s);
        for (KeyListener l : t.getKeyListeners())
            l.keyReleased(e);
    }
}
