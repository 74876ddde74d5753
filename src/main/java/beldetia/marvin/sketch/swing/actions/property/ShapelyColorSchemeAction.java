package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering color scheme of the Sketcher to Shapely
 */
public class ShapelyColorSchemeAction extends AbstractColorSchemeAction {

    /**
     * "shapely" must be listed in DispOptConsts.COLOR_SCHEMES, or construction throws
     * IllegalArgumentException.
     */
    public ShapelyColorSchemeAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "shapely");
    }

    public ShapelyColorSchemeAction() throws CloneNotSupportedException {
        super("shapely");
    }
}
