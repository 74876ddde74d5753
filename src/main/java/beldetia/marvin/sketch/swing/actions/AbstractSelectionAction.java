package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action on a selected thing (atom, S-group, object). Its enablement follows the selection
 * ({@link #stateChanged()}); a popup gets a copy bound to the thing under the cursor.
 */
public abstract class AbstractSelectionAction extends AbstractSketchAction {
    private static final long serialVersionUID = 1L;

    public AbstractSelectionAction() {
    }

    public AbstractSelectionAction(SketchPanel panel) {
        super(panel);
    }

    /** @return the thing the action works on now */
    protected abstract Object getSelection();

    protected abstract boolean isEnabledFor(Object selection);

    protected abstract void actionPerformed(Object selection);

    /** Recomputes the enablement from the selection. */
    public void stateChanged() {
        setEnabled(getPanel() != null && isEnabledFor(getSelection()));
    }

    public void actionPerformed(ActionEvent e) {
        Object sel = getSelection();
        if (isEnabledFor(sel))
            actionPerformed(sel);
    }

    /**
     * @return a copy of this action that works on the given thing
     */
    public Action createLocalInstance(Object selection) {
        Action a = new LocalAction(selection);
        a.setEnabled(isEnabledFor(selection));
        return a;
    }

    /**
     * @return the action, or <code>null</code> if it is <code>null</code> or disabled
     */
    protected Action filterAction(Action a) {
        return a == null || !a.isEnabled() ? null : a;
    }

    /** A copy of the action bound to one thing. */
    protected class LocalAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        protected final Object selection;

        protected LocalAction(Object selection) {
            super((String)AbstractSelectionAction.this.getValue(NAME));
            this.selection = selection;
        }

        public void actionPerformed(ActionEvent e) {
            AbstractSelectionAction.this.actionPerformed(selection);
        }
    }
}
