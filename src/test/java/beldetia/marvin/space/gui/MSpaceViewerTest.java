/*
 * Drives the Swing side of the 3D viewer on a real display. It covers an MSpaceViewer opened from
 * a 2D ViewPanel, the PDBInfo summary window, the PluginApplet started with page parameters, and
 * mouse handling on an MSpaceEasy canvas. Molecules are read off the event thread, while widget
 * work runs inside SwingUtilities.invokeAndWait so the assertions after it see its finished
 * effects. find and startApplet are shared helpers, and startApplet feeds parameters through a
 * stub backed by a map.
 */
package beldetia.marvin.space.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.SecondaryStructureComponent;
import beldetia.marvin.space.SlabComponent;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs under Xvfb: the viewer window, PDBInfo and the applet. */
public class MSpaceViewerTest {
    /**
     * Two helical C-alphas, a two-atom ACT ligand 1.5 apart in x, and one water; each part maps to
     * one line checked in the PDBInfo text. No AUTHOR record is given.
     */
    private static final String PDB =
        "HEADER    TEST PEPTIDE                            17-DEC-26   1TST\n"
        + "TITLE     TWO RESIDUES\n"
        + "HELIX    1   1 ALA A    1  ALA A    2  1\n"
        + "ATOM      1  CA  ALA A   1       0.000   0.000   0.000  1.00 10.00           C\n"
        + "ATOM      2  CA  ALA A   2       3.800   0.000   0.000  1.00 10.00           C\n"
        + "HETATM    3  C1  ACT A 101       8.000   0.000   0.000  1.00 10.00           C\n"
        + "HETATM    4  C2  ACT A 101       9.500   0.000   0.000  1.00 10.00           C\n"
        + "HETATM    5  O   HOH A 201       0.000   5.000   0.000  1.00 30.00           O\n"
        + "END\n";

    /**
     * Depth-first search in child order: tests each child before descending into it and returns
     * the first match, or null when nothing matches.
     */
    private static Component find(Container c, Class cls) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k)) {
                return k;
            }
            Component f = (k instanceof Container) ? find((Container) k, cls) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void viewerShowsThePanelsChainsAndPdbInfo() throws Exception {
        final MSpaceViewer v = new MSpaceViewer(false, null);
        final Molecule m = new MolImporter(MSpaceEasy.getMolInputStream(PDB)).read();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // as the 2D viewer's "open 3D viewer" action does: the viewer takes the panel's molecules
                ViewPanel panel = new ViewPanel(null, 2, null);
                panel.setM(0, m);
                // The callback hands the panel's molecules to the viewer and returns its dialog;
                // the component counts below depend on this running first.
                assertTrue(v.callback("getMSpaceDialog", panel) instanceof JDialog);
                v.addSlab();
                v.showPDBInfo();
            }
        });
        // The HELIX record yields one secondary structure component, and addSlab yields one slab.
        assertEquals(1, v.getMSpace().getComponents().stream()
                     .filter(c -> c instanceof SecondaryStructureComponent).count());
        assertEquals(1, v.getMSpace().getComponents().stream().filter(c -> c instanceof SlabComponent).count());
        String text = null;
        // showPDBInfo opened a separate window; it is found among all open windows and closed once
        // its text is read.
        for (Window w : Window.getWindows()) {
            if (w instanceof PDBInfo) {
                text = ((JTextPane) find((PDBInfo) w, JTextPane.class)).getText();
                w.dispose();
            }
        }
        assertTrue(text, text.contains("Header: TEST PEPTIDE 17-DEC-26 1TST"));
        // Expected values follow from the records: 2 C-alphas, 1 HELIX line, the two ACT atoms
        // joined by 1 bond, and 1 water.
        assertTrue(text, text.contains("Protein A: 2 atom(s)"));
        assertTrue(text, text.contains("2 residues, 2 sequence residues"));
        assertTrue(text, text.contains("1 helices, 0 sheets, 0 turns"));
        assertTrue(text, text.contains("Ligand ACT 101 A: 2 atom(s), 1 bond(s)"));
        assertTrue(text, text.contains("Water: 1 molecule(s)"));
        // With no author record the line stays empty rather than printing null.
        assertTrue(text, text.contains("Author: \n") && !text.contains("null"));
        v.getMSpaceDialog(null).dispose();
    }

    @Test
    public void appletReadsMoleculesWithoutSeparator() throws Exception {
        final Map<String, String> p = new HashMap<String, String>();
        // Molecules separated only by newlines, with a trailing newline, must still split into
        // two.
        p.put("molecules", "CCO\nCCN\n");
        // Semicolons separate rows and commas separate values, giving two rows.
        p.put("resultValues", "0.1,0.2,0.3;1,2,3");
        p.put("precision", "1");
        PluginApplet a = startApplet(p);
        assertEquals(2, a.mols.length);
        assertEquals(2, a.resultValues.size());
        assertEquals(1, a.precision);
        // The viewer's GL canvas must be somewhere inside the applet's new content pane.
        assertTrue(find(a.getContentPane(), com.jogamp.opengl.awt.GLCanvas.class) != null);
    }

    /** Starts the applet with the page parameters; its content is replaced by the viewer. */
    private static PluginApplet startApplet(final Map<String, String> p) throws Exception {
        final PluginApplet a = new PluginApplet();
        // The stub answers getParameter from the map and returns null for URLs and the applet
        // context, so init must run without a page.
        a.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return p.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        final Container before = a.getContentPane();
        // init builds Swing widgets, so it runs on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                a.init();
            }
        });
        // init replaces the content pane, so the original pane must no longer be installed.
        assertNotSame(before, a.getContentPane());
        return a;
    }

    @Test
    public void dragWithoutMotionKeepsTheView() throws Exception {
        final MSpaceEasy s = new MSpaceEasy(false, false, null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Component c = s.getCanvas();
                // Press and drag happen at the same point (10, 10), so the drag has zero length.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 10, 0, false));
            }
        });
        // Mapping the unit x vector back to model space still gives x = 1, so the view transform
        // did not change.
        assertEquals(1, s.toModel(1, 0, 0)[0], 1e-6);
    }

    @Test
    public void appletWithBadValuesStillShowsTheMolecules() throws Exception {
        final Map<String, String> p = new HashMap<String, String>();
        p.put("molecules", "CCO");
        // The middle value is not a number, yet the molecule must still load.
        p.put("resultValues", "0.1,x,0.3");
        assertEquals(1, startApplet(p).mols.length);
    }
}
