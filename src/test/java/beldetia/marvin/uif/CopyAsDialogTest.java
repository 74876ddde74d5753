/*
 * Builds the copy-as dialog on the event thread with three format keys and "image" as the current
 * one. It then opens the dialog, waits until it is visible, picks a list entry and confirms with
 * the default button. Finally it reads back the chosen format.
 */
package beldetia.marvin.uif;

import static org.junit.Assert.*;

import beldetia.marvin.modules.datatransfer.CopyAsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The copy-as dialog on the uif AbstractDialog: a format chosen in the list and confirmed.
 */
public class CopyAsDialogTest {

    /**
     * Depth-first search for the first JList under the container, or null if there is none.
     */
    static JList list(Container c) {
        for (Component k : c.getComponents()) {
            JList l = k instanceof JList ? (JList) k : k instanceof Container ? list((Container) k) : null;
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void chosenFormatIsGivenAfterOK() throws Exception {
        final CopyAsDialog[] d = new CopyAsDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                d[0] = new CopyAsDialog((Frame) null, Arrays.asList("structure", "PlainText", "image"),
                        "image");
            } catch (Throwable t) {
                throw new AssertionError(t);
            }
        });
        // Queued with invokeLater, because showing a modal dialog blocks the caller until it
        // closes; the test thread polls isShowing instead.
        SwingUtilities.invokeLater(() -> d[0].callback("open", null));
        while (!d[0].isShowing()) {
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Copy As", d[0].getTitle());
            // the current format is chosen at first
            assertEquals("image", d[0].callback("getFormat", null));
            // The list holds display labels rather than format keys: picking "SMILES (Plain Text)"
            // is expected to make getFormat give "PlainText".
            list(d[0].getContentPane()).setSelectedValue("SMILES (Plain Text)", true);
            ((JButton) d[0].getRootPane().getDefaultButton()).doClick();
        });
        assertFalse(d[0].isShowing());
        assertEquals("PlainText", d[0].callback("getFormat", null));
        SwingUtilities.invokeAndWait(d[0]::dispose);
    }
}
