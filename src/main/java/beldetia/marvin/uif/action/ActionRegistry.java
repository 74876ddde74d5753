package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Maps action ids, as the items of a uif configuration name them, to actions and their faces.
 */
public interface ActionRegistry {

    /**
     * @return the action registered under the id, <code>null</code> if there is none
     */
    Action getAction(String id);

    /**
     * @param face the face name (e.g. "menu" or "toolbar"), may be <code>null</code>
     * @return the properties the action shows in that face; the face registered for the id and
     *         face name, else its default face, else the action's own values
     */
    ActionProperties getActionFace(String id, String face);

    /**
     * @return the id the action is registered under, <code>null</code> for an unknown action
     */
    String getID(Action action);
}
