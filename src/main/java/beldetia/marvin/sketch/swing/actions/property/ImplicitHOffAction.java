package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which turns off the rendering of implicit hydrogens in the Sketcher
 * @see ImplicitHOnAllAction
 * @see ImplicitHOnHeteroAtomAction
 * @see ImplicitHOnHeteroOrTerminalAtomAction
 */
public class ImplicitHOffAction extends AbstractImplicitHAction {

    /**
     * Selected only when the panel's implicitH is "off" and implicit hydrogens are enabled.
     */
    public ImplicitHOffAction() throws CloneNotSupportedException {
        super("off");
    }

    public ImplicitHOffAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "off");
    }
}
