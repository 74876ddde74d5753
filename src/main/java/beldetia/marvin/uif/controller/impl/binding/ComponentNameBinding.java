/*
 * Mirrors a DisplayProperties object's display name and visibility onto a Swing component. The
 * constructor copies both at once and then registers a listener that refers back to the binding.
 * Each property change copies the two values again. release removes the listener and drops both
 * references, after which late events are ignored.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Keeps a component's name and visibility those of the display properties.
 */
class ComponentNameBinding implements Binding {
    private JComponent component;
    private DisplayProperties display;
    private PropertyChangeListener listener;

    ComponentNameBinding(JComponent component, DisplayProperties display) {
        this.component = component;
        this.display = display;
        update();
        // The handler gets the binding and the display; propertyChanged receives them back as its
        // first two arguments.
        listener = new Handler(this, display);
        display.addPropertyChangeListener(listener);
    }

    private void update() {
        component.setName(display.getDisplayName());
        component.setVisible(display.isVisible());
    }

    public void release() {
        // A second release finds display null and skips the removal.
        if (display != null) {
            display.removePropertyChangeListener(listener);
        }
        display = null;
        component = null;
    }

    public void setContext(ConfigurationContext context) {
        // name and visibility do not depend on the context
    }

    private static class Handler extends WeakPropertyChangeListener {
        private static final long serialVersionUID = 1L;

        Handler(ComponentNameBinding binding, DisplayProperties display) {
            super(binding, display);
        }

        @Override
        protected void propertyChanged(Object binding, Object display, PropertyChangeEvent evt) {
            // A null component means the binding was released, so an event arriving afterwards
            // does nothing.
            if (((ComponentNameBinding) binding).component != null) {
                ((ComponentNameBinding) binding).update();
            }
        }
    }
}
