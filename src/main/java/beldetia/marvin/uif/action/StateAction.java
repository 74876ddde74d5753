package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action with a selected state, shown by a check box or, if radio, a radio button. The state
 * is the action's <code>Action.SELECTED_KEY</code> value.
 */
public interface StateAction extends Action {

    boolean isRadio();
}
