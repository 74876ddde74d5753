package beldetia.marvin.uif.action.support;

import javax.swing.Action;

/**
 * Helpers for actions that carry a selected state.
 */
public abstract class AbstractExtendedAction {

    private AbstractExtendedAction() {
    }

    /**
     * Sets the action's selected state (<code>Action.SELECTED_KEY</code>); bound buttons follow it.
     */
    public static void setSelected(Action action, boolean selected) {
        action.putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
    }

    public static boolean isSelected(Action action) {
        return Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
    }
}
