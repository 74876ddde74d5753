/*
 * Adds a checked state to a selection action, shown as a radio item or a check item depending on
 * the flag. Subclasses report whether the thing already has the state, and that check is made only
 * after enablement is settled. Both the action and its popup copies bound to one thing follow this
 * order.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import javax.swing.Action;

/**
 * A selection action with a selected state (a check or radio item).
 */
public abstract class AbstractSelectionToggleAction extends AbstractSelectionAction implements StateAction {
    private static final long serialVersionUID = 1L;

    private final boolean radio;

    public AbstractSelectionToggleAction(boolean radio) {
        this.radio = radio;
    }

    public AbstractSelectionToggleAction(SketchPanel panel, boolean radio) {
        super(panel);
        this.radio = radio;
    }

    /** @return whether the thing has the state this action sets */
    protected abstract boolean isSelected(Object selection);

    public boolean isRadio() {
        return radio;
    }

    public void stateChanged() {
        super.stateChanged();
        Object sel = getSelection();
        // super.stateChanged must run first because isEnabled() reads the value it just set. A
        // disabled action, for example one with no panel, shows unselected, and isSelected is then
        // never called.
        AbstractExtendedAction.setSelected(this, isEnabled() && isSelected(sel));
    }

    public Action createLocalInstance(Object selection) {
        Action a = new LocalToggle(selection);
        a.setEnabled(isEnabledFor(selection));
        // The copy follows the same order: it is enabled for its own thing before its selected
        // state is read.
        AbstractExtendedAction.setSelected(a, a.isEnabled() && isSelected(selection));
        return a;
    }

    private class LocalToggle extends LocalAction implements StateAction {
        private static final long serialVersionUID = 1L;

        LocalToggle(Object selection) {
            super(selection);
        }

        /**
         * The copy reports the outer action's radio flag, so the popup item looks like the main
         * one.
         */
        public boolean isRadio() {
            return radio;
        }
    }
}
