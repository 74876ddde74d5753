package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering mode of the Sketcher to sticks.
 */
public class SticksRenderingAction extends AbstractRenderModeAction {

    /**
     * Mode name handed to AbstractRenderModeAction; the rendering actions differ only by it.
     */
    public SticksRenderingAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "sticks");
    }

    public SticksRenderingAction() throws CloneNotSupportedException {
        super("sticks");
    }
}
