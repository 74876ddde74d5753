package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * A listener of an action's properties that holds its real listener weakly and removes itself
 * from the action once that listener is gone.
 */
public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {
    private static final long serialVersionUID = 1L;

    public ActionPropertyChangeListener(Object listener, Action action) {
        super(listener, action);
    }

    protected final void propertyChanged(Object listener, Object source, PropertyChangeEvent evt) {
        actionPropertyChanged(listener, (Action) source, evt);
    }

    protected abstract void actionPropertyChanged(Object listener, Action action,
            PropertyChangeEvent evt);
}
