package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The face of an action that has no face of its own: it reads the action's values. Listeners are
 * attached to the action, so a change of the action's values is a change of the face.
 */
public class ActionAdapter implements ActionProperties {
    private final Action action;

    public ActionAdapter(Action action) {
        this.action = action;
    }

    public String getNamePattern() {
        return getName();
    }

    public String getName() {
        Object name = action.getValue(Action.NAME);
        return name != null ? name.toString() : null;
    }

    public int getMnemonic() {
        Object key = action.getValue(Action.MNEMONIC_KEY);
        return key instanceof Integer ? ((Integer) key).intValue() : 0;
    }

    public int getDisplayedMnemonicIndex() {
        Object index = action.getValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY);
        return index instanceof Integer ? ((Integer) index).intValue() : -1;
    }

    public Icon getSmallIcon() {
        return (Icon) action.getValue(Action.SMALL_ICON);
    }

    public Icon getLargeIcon() {
        return (Icon) action.getValue(Action.LARGE_ICON_KEY);
    }

    public String getShortDescription() {
        return (String) action.getValue(Action.SHORT_DESCRIPTION);
    }

    public KeyStroke getAccelerator() {
        return (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    }

    public String getHelpID() {
        return (String) action.getValue(DefaultActionProperties.HELP_ID);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        action.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        action.removePropertyChangeListener(l);
    }
}
