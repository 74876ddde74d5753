package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action whose enablement depends on the whole editor state; it is told of every change.
 */
public abstract class AbstractContextAction extends AbstractSketchAction {
    private static final long serialVersionUID = 1L;

    public AbstractContextAction() {
    }

    public AbstractContextAction(SketchPanel panel) {
        super(panel);
    }

    /** Recomputes the enablement. */
    public void stateChanged() {
        stateChanged(new SketchChangeEvent(getPanel(), SketchChangeEvent.STATE));
    }

    public abstract void stateChanged(SketchChangeEvent e);
}
