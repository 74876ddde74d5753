/*
 * Parses a uif configuration with one toggle action placed in a menu, a popup and a toolbar. It
 * builds the Swing widgets through ControllerFactory and checks that they follow the action and
 * each other. Clicks and state changes run on the event thread through onEdt, so assertions see
 * the state after any follow-up events. Grid counts its runs to show that a click invokes the
 * action once. It also decides, per context, whether a popup shows it.
 */
package beldetia.marvin.uif;

import static org.junit.Assert.*;

import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.builder.Configuration;
import beldetia.marvin.uif.controller.impl.ControllerFactory;
import beldetia.marvin.uif.util.swing.ToggleButtonBinding;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Menus, popups and toolbars built by the controllers, kept in step with their actions by the
 * bindings.
 */
public class BindingTest {

    /** A toggle that a popup shows only when its context holds a String. */
    public static class Grid extends AbstractStateAction implements PopupActionProvider {
        /**
         * Number of actionPerformed calls; tests compare it with the clicks made.
         */
        int runs;

        public Grid() {
            super("Grid");
        }

        public void actionPerformed(ActionEvent e) {
            runs++;
            // A missing SELECTED_KEY counts as not selected, so the first run selects.
            setSelected(!Boolean.TRUE.equals(getValue(SELECTED_KEY)));
        }

        public Action createLocalInstance(Context context) {
            // Returning null leaves the action out of the popup for this context.
            return context.lookup(String.class) != null ? this : null;
        }
    }

    /**
     * ${Name} in the action name is filled from the action's name. &amp; becomes & in the menu
     * name, giving View the mnemonic V.
     */
    static final String XML = "<uif>"
            + "<action id='grid' class='beldetia.marvin.uif.BindingTest$Grid' name='Show ${Name}'/>"
            + "<menu id='view' name='&amp;View'><item id='grid'/></menu>"
            + "<popup id='p'><item id='grid'/></popup>"
            + "<toolbar id='tb' style='both'><item id='grid'/></toolbar></uif>";

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        // The empty second task runs only after everything r queued on the event thread, so
        // listener work posted later is also done.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void toggledActionShowsItsStateOnMenuItemAndToolbarButton() throws Exception {
        Configuration c = ConfigurationTest.parse(XML);
        Grid grid = (Grid) c.getRegistry().getAction("grid");
        JMenu view = ControllerFactory.createMenuBarController(c.getMenuBar(), c.getRegistry())
                .getMenuBar().getMenu(0);
        assertEquals("View", view.getText());
        assertEquals('V', view.getMnemonic());
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) view.getItem(0);
        JToggleButton button = (JToggleButton) ControllerFactory.createToolBarController(
                c.getToolBar("tb"), c.getRegistry()).getToolBar().getComponent(0);
        assertEquals("Show Grid", item.getText());
        assertEquals("Show Grid", button.getText());

        // A toolbar click runs the action once, and both widgets show the new state.
        onEdt(button::doClick);
        assertEquals(1, grid.runs);
        assertTrue(item.isSelected() && button.isSelected());
        onEdt(item::doClick);
        assertEquals(2, grid.runs);
        assertFalse(item.isSelected() || button.isSelected());
        // Setting the state directly, without a click, must also reach both widgets.
        onEdt(() -> grid.setSelected(true));
        assertTrue(item.isSelected() && button.isSelected());

        // the ${Name} pattern follows the action's name
        onEdt(() -> grid.putValue(Action.NAME, "Lines"));
        assertEquals("Show Lines", item.getText());
        assertEquals("Show Lines", button.getText());
    }

    @Test
    public void contextPopupLeavesOutActionsWithoutInstanceForTheContext() throws Exception {
        Configuration c = ConfigurationTest.parse(XML);
        JPopupMenu none = ControllerFactory.createPopupController(c.getGroup("p"),
                c.getRegistry(), type -> null).getPopup();
        assertEquals(0, none.getComponentCount());
        JPopupMenu some = ControllerFactory.createPopupController(c.getGroup("p"),
                c.getRegistry(), type -> type == String.class ? "atom" : null).getPopup();
        assertEquals("Show Grid", ((JCheckBoxMenuItem) some.getComponent(0)).getText());
    }

    @Test
    public void radioItemBoundWithoutFaceRunsItsActionOnce() throws Exception {
        Grid grid = new Grid();
        grid.setRadio(true);
        // The item already gets the action through its constructor; after bind too, one click must
        // give exactly one run.
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(grid);
        ToggleButtonBinding.bind(item, grid);
        assertEquals("Grid", item.getText());
        onEdt(item::doClick);
        assertEquals(1, grid.runs);
        assertTrue(item.isSelected());
        onEdt(() -> grid.setSelected(false));
        assertFalse(item.isSelected());
    }
}
