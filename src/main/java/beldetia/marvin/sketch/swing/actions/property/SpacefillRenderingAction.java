package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering mode of the Sketcher to spacefill.
 */
public class SpacefillRenderingAction extends AbstractRenderModeAction {

    /**
     * Mode name handed to AbstractRenderModeAction; the rendering actions differ only by this
     * string.
     */
    public SpacefillRenderingAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "spacefill");
    }

    public SpacefillRenderingAction() throws CloneNotSupportedException {
        super("spacefill");
    }
}
