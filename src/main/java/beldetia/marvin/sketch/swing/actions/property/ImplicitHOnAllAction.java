package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which turns on the rendering of all implicit hydrogens in the Sketcher
 * @see ImplicitHOnHeteroAtomAction
 * @see ImplicitHOnHeteroOrTerminalAtomAction
 * @see ImplicitHOffAction
 */
public class ImplicitHOnAllAction extends AbstractImplicitHAction {

    /**
     * Selected only when the panel's implicitH is "all" and implicit hydrogens are enabled.
     */
    public ImplicitHOnAllAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "all");
    }

    public ImplicitHOnAllAction() throws CloneNotSupportedException {
        super("all");
    }
}
