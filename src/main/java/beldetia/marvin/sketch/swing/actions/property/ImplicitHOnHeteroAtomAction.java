package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which turns on the rendering of implicit hydrogens of heteroatoms
 * in the Sketcher.
 * @see ImplicitHOnAllAction
 * @see ImplicitHOnHeteroOrTerminalAtomAction
 * @see ImplicitHOffAction
 */
public class ImplicitHOnHeteroAtomAction extends AbstractImplicitHAction {

    /**
     * Selected only when the panel's implicitH is "hetero" and implicit hydrogens are enabled on
     * the panel.
     */
    public ImplicitHOnHeteroAtomAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "hetero");
    }

    public ImplicitHOnHeteroAtomAction() throws CloneNotSupportedException {
        super("hetero");
    }
}
