/*
 * Builds a sketcher frame on the event thread, with its settings path pointed at an unused
 * temporary name. It checks that the menu bar and toolbar follow the XML resource: a removed view
 * item is gone, label templates are filled in and the Atom menu sits at index 3. It then clicks
 * the lone-pairs toolbar button and checks that the button, the view menu item and the sketch
 * panel all agree on the new state.
 */
package beldetia.marvin.uif;

import static org.junit.Assert.*;

import beldetia.marvin.sketch.swing.SketchFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The sketcher's menu bar and toolbar, built by the uif framework from its XML resource.
 */
public class SketchUifTest {

    /**
     * Searches depth-first by component name and returns the first AbstractButton match, or null.
     * A JMenu's items live in its popup menu, so they are read with getMenuComponents rather than
     * getComponents.
     */
    static AbstractButton find(Container c, String name) {
        Component[] cs = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component k : cs) {
            if (k instanceof AbstractButton && name.equals(k.getName())) {
                return (AbstractButton) k;
            }
            AbstractButton b = k instanceof Container ? find((Container) k, name) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void sketcherMenusAndToolbarComeFromTheResource() throws Exception {
        // createTempFile reserves a unique name. Deleting that file leaves a path that holds no
        // earlier settings.
        File dir = File.createTempFile("uif", "");
        dir.delete();
        System.setProperty("beldetia.marvin.settingsDir", dir.getPath());
        final SketchFrame[] f = new SketchFrame[1];
        SwingUtilities.invokeAndWait(() -> f[0] = new SketchFrame());
        try {
            JMenu view = (JMenu) find(f[0].getJMenuBar(), "view");
            // The toolbar is the component in the NORTH slot of the content pane's BorderLayout.
            JToolBar bar = (JToolBar) ((BorderLayout) f[0].getContentPane().getLayout())
                    .getLayoutComponent(BorderLayout.NORTH);
            // removed by <remove path="menubar/view/grinv"/>
            assertNull(find(view, "grinv"));
            assertNotNull(find(view, "lonePairs"));
            // "${Name} ${program}"
            assertEquals("Exit Sketcher", find(f[0].getJMenuBar(), "exit").getText());
            assertEquals("Atom", f[0].getJMenuBar().getMenu(3).getText());

            AbstractButton item = find(view, "lonePairs");
            AbstractButton button = find(bar, "lonePairs");
            boolean shown = item.isSelected();
            assertEquals(shown, button.isSelected());
            SwingUtilities.invokeAndWait(button::doClick);
            // An empty task run with invokeAndWait returns only after events queued by the click
            // have run, so the state read next reflects the click.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(!shown, f[0].getSketchPanel().areLonePairsVisible());
            assertEquals(!shown, item.isSelected());
            assertEquals(!shown, button.isSelected());
        } finally {
            SwingUtilities.invokeAndWait(f[0]::dispose);
        }
    }
}
