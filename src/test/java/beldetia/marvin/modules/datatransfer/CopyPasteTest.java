/*
 * Drives the viewer's clipboard actions against the real system clipboard and reads back what
 * lands there. One ViewPanel is built on the event thread in setUp and shared by every test,
 * together with one painter and the clipboard handle cb. Copy As and the failing paste open modal
 * dialogs, so they are started with invokeLater, found from the test thread by polling in
 * dialog(), and then operated inside onEdt; a modal dialog runs its own event loop, so those onEdt
 * calls still get through while it is open.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copy, Copy As and Paste of the viewer, read back through the system clipboard (under Xvfb).
 */
public class CopyPasteTest {
    /**
     * A three-atom molfile (two carbons and an oxygen, two single bonds) in V2000 form with
     * "ethanol" as its name line; the tests check for 3 atoms and for "V2000" in text copies of
     * it.
     */
    static final String MOLFILE = "ethanol\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n  2  3  1  0\nM  END\n";
    /**
     * Set once in setUp on the event thread and shared by all tests, so each test sets or pastes
     * the molecule it needs before reading anything back.
     */
    static ViewPanel vp;
    /**
     * The same painter is handed to CopyControl and to the Copy As dialog.
     */
    static MolPainter painter = new MolPainter(new MolPainterCommon());
    /**
     * The system clipboard, read by every check after a copy or fed before a paste.
     */
    static Clipboard cb;

    @BeforeClass
    public static void setUp() throws Exception {
        // Creating a temp file and deleting it yields a unique path that does not exist yet, used
        // as the settings directory so whatever the viewer saves (such as the Copy As choice)
        // starts empty and stays apart from other runs.
        File dir = File.createTempFile("copy", "");
        dir.delete();
        System.setProperty("beldetia.marvin.settingsDir", dir.getPath());
        cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The frame and its panel are created on the event thread, as Swing requires.
        vp = onEdt(() -> {
            MViewFrame f = new MViewFrame();
            f.newPanel(new Properties(), null);
            return f.getViewPanel();
        });
    }

    /**
     * Runs c on the event thread and waits for it; FutureTask.get rethrows anything c threw,
     * assertion errors included, wrapped in an ExecutionException on the test thread.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(t);
        return t.get();
    }

    /**
     * The clipboard content as plain text; getContents(null) reads whatever the last copy or
     * copyAsString put there.
     */
    static String text() throws Exception {
        return (String) cb.getContents(null).getTransferData(DataFlavor.stringFlavor);
    }

    /** The showing modal dialog, waited for. */
    static JDialog dialog() throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, and returns the first showing JDialog
        // in Window.getWindows order.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Depth-first search for the first component of the given type; a null text matches any, while
     * a non-null text casts the match to AbstractButton, so text is only passed when looking for
     * buttons.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            // Descends into nested containers and stops at the first hit found below.
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void copyGivesStructureSmilesImageAndEmf() throws Exception {
        Molecule m = MolImporter.importMol(MOLFILE);
        CopyControl cc = new CopyControl(m, vp, painter);
        // Copy through the callback path with "structure"; the same Transferable is then checked
        // for the MRV, text and MDL CT flavors.
        cc.callback("copy", "structure");
        Transferable t = cb.getContents(null);
        assertTrue(((String) t.getTransferData(StructureSelection.MRV_FLAVOR)).contains("<molecule"));
        assertTrue(text().contains("V2000"));
        // The MDL CT flavor stores each line preceded by its length byte: "ethanol" has 7
        // characters, so byte 0 is 7 and bytes 1 to 7 hold the name.
        byte[] ct = ((InputStream) t.getTransferData(StructureSelection.MDLCT_FLAVOR)).readAllBytes();
        assertEquals(7, ct[0]); // MDL CT: each line after its length, "ethanol" first
        assertEquals("ethanol", new String(ct, 1, 7, "ISO-8859-1"));

        // Several formats in one call end up together in a single clipboard content, checked one
        // flavor at a time below.
        cc.copy(new String[] {"smiles", "image", "emf"});
        t = cb.getContents(null);
        // SMILES even for a molecule read from a molfile
        assertEquals(3, MolImporter.importMol(text(), "smiles").getAtomCount());
        assertTrue(((Image) t.getTransferData(DataFlavor.imageFlavor)).getWidth(null) > 10);
        byte[] emf = ((InputStream) t.getTransferData(GraphicsStreamSelection.EMF_FLAVOR)).readAllBytes();
        // In an EMF header record the signature " EMF" sits at byte offset 40, so four bytes from
        // there identify the stream as EMF.
        assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
        // FreeHEP parses the header and the picture bounds must be wider than 10, so something was
        // actually drawn.
        assertTrue(new EMFInputStream(new java.io.ByteArrayInputStream(emf)).readHeader().getBounds().width > 10);
    }

    /** Runs Copy As from the panel, chooses a list entry and presses a button; gives the preselected entry. */
    static Object copyAs(String entry, String button) throws Exception {
        // openCopyAsDialog blocks while its modal dialog is open, so it runs later on the event
        // thread and this task is only waited on once a button has closed the dialog.
        FutureTask<Void> run = new FutureTask<Void>(() -> vp.openCopyAsDialog(vp.getDocument(0), painter), null);
        SwingUtilities.invokeLater(run);
        JDialog d = dialog();
        Object pre = onEdt(() -> {
            JList l = find(d.getContentPane(), JList.class, null);
            // The list must hold exactly four entries.
            assertEquals(4, l.getModel().getSize()); // no OLE entry where OLE can't be copied
            // Read before the selection is changed, so the returned value is what the dialog
            // preselected on opening.
            Object v = l.getSelectedValue();
            l.setSelectedValue(entry, true);
            find(d.getContentPane(), AbstractButton.class, button).doClick();
            return v;
        });
        // Waits until openCopyAsDialog returns after the button press and rethrows any exception
        // it raised.
        run.get();
        return pre;
    }

    @Test
    public void copyAsCopiesTheChosenFormatAndCancelNothing() throws Exception {
        onEdt(() -> {
            // Puts the ethanol molecule into cell 0 so Copy As has something to copy.
            vp.setM(0, MolImporter.importMol(MOLFILE));
            return null;
        });
        // A known text on the clipboard lets the Cancel case prove nothing was copied over it.
        CopyControl.copyAsString("before");
        onEdt(() -> {
            vp.setMClipboardMol(null, painter, "mrv"); // an empty cell copies nothing
            return null;
        });
        // Cancel must leave "before" in place.
        copyAs("Bitmap Image", "Cancel");
        assertEquals("before", text());
        copyAs("SMILES (Plain Text)", "OK");
        assertEquals(3, MolImporter.importMol(text(), "smiles").getAtomCount());
        // the choice is kept under the dialog's own key and preselected next time
        assertEquals("SMILES (Plain Text)", copyAs("Chemical Structure", "OK"));
        assertTrue(text().contains("V2000"));
    }

    @Test
    public void pasteShowsTheMoleculeOrSaysWhyNot() throws Exception {
        // Nine atoms are written in this SMILES (three of the acid group, six of the ring), and
        // the paste is expected to give exactly 9 with 2D coordinates.
        CopyControl.copyAsString("OC(=O)c1ccncc1");
        onEdt(() -> {
            vp.doPaste();
            return null;
        });
        assertEquals(9, vp.getM(0).getAtomCount());
        assertEquals(2, vp.getM(0).getDim());
        // Copying the molfile structure and pasting it replaces cell 0 with the 3-atom molecule.
        new CopyControl(MolImporter.importMol(MOLFILE), vp, painter).copy(new String[] {"structure"});
        onEdt(() -> {
            vp.doPaste();
            return null;
        });
        assertEquals(3, vp.getM(0).getAtomCount());

        CopyControl.copyAsString("hello world");
        // Non-molecule text makes doPaste open a modal message, so it is started later and the
        // dialog is picked up by polling.
        SwingUtilities.invokeLater(vp::doPaste);
        JDialog d = dialog();
        String msg = onEdt(() -> {
            // The message is read from the dialog's JOptionPane and the dialog disposed on the
            // event thread, which lets doPaste return.
            Object s = find(d.getContentPane(), JOptionPane.class, null).getMessage();
            d.dispose();
            return String.valueOf(s);
        });
        assertTrue(msg, msg.startsWith("The clipboard does not hold a molecule"));
        // The failed paste leaves the earlier 3-atom molecule in cell 0.
        assertEquals(3, vp.getM(0).getAtomCount());
    }
}
