package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that gives a popup menu a form bound to the popup's context.
 */
public interface PopupActionProvider {

    /**
     * @return the action for this context, <code>null</code> if it has no place there
     */
    Action createLocalInstance(Context context);
}
