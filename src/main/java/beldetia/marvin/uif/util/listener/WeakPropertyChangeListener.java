package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A property change listener that holds its real listener weakly, so that the source does not
 * keep the listener alive. Once the listener is gone, the next event removes this object from the
 * source.
 */
public abstract class WeakPropertyChangeListener implements PropertyChangeListener, Serializable {
    private static final long serialVersionUID = 1L;

    private final transient WeakReference<Object> listener;
    private final Object source;

    public WeakPropertyChangeListener(Object listener, Object source) {
        this.listener = new WeakReference<Object>(listener);
        this.source = source;
    }

    public final void propertyChange(PropertyChangeEvent evt) {
        Object l = listener != null ? listener.get() : null;
        if (l == null) {
            removeFrom(source, this);
        } else {
            propertyChanged(l, source, evt);
        }
    }

    /**
     * Called with the listener and the source this object was made with.
     */
    protected abstract void propertyChanged(Object listener, Object source, PropertyChangeEvent evt);

    static void removeFrom(Object source, PropertyChangeListener l) {
        try {
            Method m = source.getClass().getMethod("removePropertyChangeListener",
                    PropertyChangeListener.class);
            m.invoke(source, l);
        } catch (Exception ex) {
            // a source without that method cannot have been listened to
        }
    }
}
