package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which changes the rendering color scheme of the Sketcher to "Group"
 */
public class GroupColorSchemeAction extends AbstractColorSchemeAction {

    /**
     * "group" must be listed in DispOptConsts.COLOR_SCHEMES, or construction throws
     * IllegalArgumentException.
     */
    public GroupColorSchemeAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "group");
    }

    public GroupColorSchemeAction() throws CloneNotSupportedException {
        super("group");
    }
}
