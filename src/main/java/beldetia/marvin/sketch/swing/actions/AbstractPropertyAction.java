/*
 * Keeps an action in step with chosen display properties of a sketch panel. One listener, made per
 * action, calls propertyChanged only when an event's property name is in the list given at
 * construction. The panel-taking constructors register that listener at once, while setSketchPanel
 * moves it from the old panel to the new one and then resynchronises the state.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

/**
 * An action on display properties of the panel: it follows their PropertyChange events.
 */
public abstract class AbstractPropertyAction extends AbstractSketchAction {
    private static final long serialVersionUID = 1L;

    private final List names;
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // Events for properties outside the list are ignored, so subclasses only react to the
            // names they asked for.
            if (names.contains(e.getPropertyName()))
                propertyChanged();
        }
    };

    public AbstractPropertyAction(String name) {
        this(new String[] {name});
    }

    public AbstractPropertyAction(SketchPanel panel, String name) {
        this(panel, new String[] {name});
    }

    public AbstractPropertyAction(String[] names) {
        this.names = Arrays.asList(names);
    }

    public AbstractPropertyAction(SketchPanel panel, String[] names) {
        super(panel);
        this.names = Arrays.asList(names);
        panel.addPropertyChangeListener(listener);
    }

    public void setSketchPanel(SketchPanel panel) {
        // Detaching first stops the old panel from calling back, and means re-setting the same
        // panel leaves one registration, not two.
        if (getPanel() != null)
            getPanel().removePropertyChangeListener(listener);
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addPropertyChangeListener(listener);
            // Runs only for a non-null panel; setting null just detaches the listener and leaves
            // the state as it was.
            propertyChanged();
        }
    }

    /** Brings the action's state in line with the panel. */
    protected abstract void propertyChanged();
}
