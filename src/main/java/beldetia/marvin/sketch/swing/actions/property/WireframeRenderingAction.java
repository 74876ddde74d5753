package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering mode of the Sketcher to wireframe.
 */
public class WireframeRenderingAction extends AbstractRenderModeAction {

    /**
     * Mode name handed to AbstractRenderModeAction; the rendering actions differ only by this
     * string.
     */
    public WireframeRenderingAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "wireframe");
    }

    public WireframeRenderingAction() throws CloneNotSupportedException {
        super("wireframe");
    }

}
