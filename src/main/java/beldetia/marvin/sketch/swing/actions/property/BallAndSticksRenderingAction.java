package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering mode of the Sketcher to ball and sticks.
 */
public class BallAndSticksRenderingAction extends AbstractRenderModeAction {

    /**
     * Mode name handed to AbstractRenderModeAction; the rendering actions differ only by this
     * string.
     */
    public BallAndSticksRenderingAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "ballstick");
    }

    public BallAndSticksRenderingAction() throws CloneNotSupportedException {
        super("ballstick");
    }
}
