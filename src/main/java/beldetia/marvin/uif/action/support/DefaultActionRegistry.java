/*
 * Keeps actions by id in registration order and a reverse map from action to id. Faces are keyed
 * by the id alone for the default face, or by id, a newline and the face name for a named face.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * An action registry filled by hand or by the uif configuration parser.
 */
public class DefaultActionRegistry implements ActionRegistry {
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    /**
     * Compared by identity, so two distinct actions that are equal by equals() still keep their
     * own ids.
     */
    private final Map<Action, String> ids = new IdentityHashMap<Action, String>();
    private final Map<String, ActionProperties> faces = new HashMap<String, ActionProperties>();

    public void putAction(String id, Action action) {
        Action old = actions.put(id, action);
        // Replacing an id drops the old action's reverse entry, so getID on the replaced action
        // then returns null.
        if (old != null) {
            ids.remove(old);
        }
        ids.put(action, id);
    }

    /**
     * @param face the face name, <code>null</code> for the default face of the action
     */
    public void putActionFace(String id, String face, ActionProperties properties) {
        faces.put(faceKey(id, face), properties);
    }

    public Action getAction(String id) {
        return actions.get(id);
    }

    public ActionProperties getActionFace(String id, String face) {
        // For example, getActionFace("open", "toolbar") tries "open\ntoolbar", then "open", then
        // wraps the registered action; with no action either, it returns null.
        ActionProperties properties = faces.get(faceKey(id, face));
        if (properties == null && face != null) {
            properties = faces.get(faceKey(id, null));
        }
        if (properties == null && actions.containsKey(id)) {
            properties = new ActionAdapter(actions.get(id));
        }
        return properties;
    }

    public String getID(Action action) {
        return ids.get(action);
    }

    /**
     * @return the registered actions in the order of registration
     */
    public List<Action> getActions() {
        // A copy, so callers can change the list without touching the registry.
        return new ArrayList<Action>(actions.values());
    }

    private static String faceKey(String id, String face) {
        return face == null ? id : id + '\n' + face;
    }
}
