/*
 * Radio action that sets the current atom's charge to a fixed value through the panel's canvas.
 * setAtom supplies the atom and refreshes state: the action is enabled for atoms passing
 * isNormalAtom and selected when the atom already has this charge.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class ChargeAction extends AbstractStateAction {
	private SketchPanel panel;
	private MolAtom atom;
	private int charge;

	public ChargeAction(SketchPanel panel, String actionClassKey, int charge) {
		super(actionClassKey);
		this.panel = panel;
		this.charge = charge;
		setRadio(true);
		update();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.getCanvas().setCharge(atom, charge);
	}

	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}

	private void update() {
		setEnabled(AbstractSketchAction.isNormalAtom(atom));
		// The null check covers the first update, which the constructor runs before any atom is
		// set.
		setSelected(isEnabled() && atom != null && atom.getCharge() == charge);
	}

}
