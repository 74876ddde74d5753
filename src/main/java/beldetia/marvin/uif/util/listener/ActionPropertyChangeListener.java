package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;

import javax.swing.Action;

/**
 * A listener of an action's properties that holds its real listener weakly and removes itself
 * from the action once that listener is gone.
 */
public abstract class ActionPropertyChangeListener implements PropertyChangeListener, Serializable {
    private static final long serialVersionUID = 1L;

    private final transient WeakReference<Object> listener;
    private final Action action;

    public ActionPropertyChangeListener(Object listener, Action action) {
        this.listener = new WeakReference<Object>(listener);
        this.action = action;
    }

    public final void propertyChange(PropertyChangeEvent evt) {
        Object l = listener != null ? listener.get() : null;
        if (l == null) {
            action.removePropertyChangeListener(this);
        } else {
            actionPropertyChanged(l, action, evt);
        }
    }

    protected abstract void actionPropertyChanged(Object listener, Action action,
            PropertyChangeEvent evt);
}
