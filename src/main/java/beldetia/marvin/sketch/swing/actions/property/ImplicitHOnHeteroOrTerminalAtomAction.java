package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action which turns on the rendering of implicit hydrogens of heteroatoms
 * and terminal atoms in the Sketcher.
 * @see ImplicitHOnAllAction
 * @see ImplicitHOnHeteroAtomAction
 * @see ImplicitHOffAction
 */
public class ImplicitHOnHeteroOrTerminalAtomAction extends AbstractImplicitHAction {

    /**
     * Selected only when the panel's implicitH is "heteroterm" and implicit hydrogens are enabled
     * on the panel.
     */
    public ImplicitHOnHeteroOrTerminalAtomAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, "heteroterm");
    }

    public ImplicitHOnHeteroOrTerminalAtomAction() throws CloneNotSupportedException {
       super("heteroterm");
    }
}
