package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering color scheme of the Sketcher to CPK
 */
public class CPKColorSchemeAction extends AbstractColorSchemeAction {

    /**
     * "cpk" must be listed in DispOptConsts.COLOR_SCHEMES, or construction throws
     * IllegalArgumentException.
     */
    public CPKColorSchemeAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "cpk");
    }

    public CPKColorSchemeAction() throws CloneNotSupportedException {
        super("cpk");
    }
}
