package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Gives the items of a submenu built for the current selection: created once, then updated each
 * time the menu opens.
 */
public abstract class AbstractDynamicAction extends AbstractSketchAction implements DynamicMenuProvider {
    private static final long serialVersionUID = 1L;

    private Action[] actions;

    public AbstractDynamicAction() {
    }

    public AbstractDynamicAction(SketchPanel panel) {
        super(panel);
    }

    /** @return the items for the thing (a <code>null</code> item is a gap) */
    protected abstract Action[] createActions(Object selection);

    /** @return the items, brought up to date for the thing */
    protected abstract Action[] updateActions(Action[] actions, Object selection);

    protected abstract Object getSelection();

    public Action[] getMenuItems() {
        Object sel = getSelection();
        actions = actions == null ? createActions(sel) : updateActions(actions, sel);
        return actions;
    }

    /** Only opens the submenu. */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * @return a menu provider (an Action) whose items work on the given thing
     */
    public Action createLocalInstance(final Object selection) {
        return new LocalMenu(selection);
    }

    private class LocalMenu extends AbstractAction implements DynamicMenuProvider {
        private static final long serialVersionUID = 1L;
        private final Object selection;

        LocalMenu(Object selection) {
            super((String)AbstractDynamicAction.this.getValue(NAME));
            this.selection = selection;
        }

        public Action[] getMenuItems() {
            return createActions(selection);
        }

        public void actionPerformed(ActionEvent e) {
        }
    }
}
