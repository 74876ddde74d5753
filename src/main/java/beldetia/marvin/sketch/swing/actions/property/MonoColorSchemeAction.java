package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering color scheme of the Sketcher to monochrome
 */
public class MonoColorSchemeAction extends AbstractColorSchemeAction {

    /**
     * "mono" must be listed in DispOptConsts.COLOR_SCHEMES, or construction throws
     * IllegalArgumentException.
     */
    public MonoColorSchemeAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "mono");
    }

    public MonoColorSchemeAction() throws CloneNotSupportedException {
        super("mono");
    }
}
