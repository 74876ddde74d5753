package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.event.ActionEvent;

/**
 * Radio item setting how many times a link node atom repeats (1: not a link node).
 */
class LinkNodeAction extends AbstractStateAction {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final MolAtom atom;
    private final int reps;

    LinkNodeAction(SketchPanel panel, String label, MolAtom atom, int reps) {
        super(label);
        this.panel = panel;
        this.atom = atom;
        this.reps = reps;
        setRadio(true);
        setEnabled(isEnabledFor(atom));
        int cur = atom.isLinkNode() ? atom.getMaxRepetitions() : 1;
        setSelected(cur == reps);
    }

    /**
     * @return whether the atom can be a link node: an atom (not a group) with one or two bonds
     */
    static boolean isEnabledFor(MolAtom atom) {
        return atom != null && !(atom instanceof SgroupAtom) && atom.getBondCount() >= 1 && atom.getBondCount() <= 2;
    }

    public void actionPerformed(ActionEvent e) {
        panel.getCanvas().setLinkNode(atom, reps);
    }
}
