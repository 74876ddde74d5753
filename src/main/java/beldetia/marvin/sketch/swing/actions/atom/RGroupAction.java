/*
 * Action that turns the current atom into the R-group with a fixed number through the panel's
 * canvas, selected when the atom is already an R-group atom with that number.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.event.ActionEvent;

class RGroupAction extends AbstractStateAction {

	private SketchPanel panel;
	private MolAtom atom;
	private int value;

	public RGroupAction(SketchPanel panel, String actionClassKey, int rgroup) {
		super(actionClassKey);
		this.panel = panel;
		value = rgroup;
		update();
	}

	// 115 is the R-group atom number
	private boolean isEnabled(MolAtom atom) {
		// Besides needing a non-null atom, existing R-group atoms qualify directly; other atoms
		// qualify only if the editor allows a molecule made of one R-group atom. Atoms passing
		// isLP or being SgroupAtom are always excluded.
		return atom != null && (AbstractSketchAction.isRGroup(atom) || panel.getEditor().isAllowed(new Molecule(null, new MolAtom(MolAtom.RGROUP)))) && ! AbstractSketchAction.isLP(atom) && ! (atom instanceof SgroupAtom);
	}

	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}

	private void update() {
		setEnabled(isEnabled(atom));
		setSelected(isEnabled() && atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == value);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		panel.getCanvas().setRGroup(atom, value);
	}
}
