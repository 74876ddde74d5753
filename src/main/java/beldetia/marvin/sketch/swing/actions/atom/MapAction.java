/*
 * Radio action that assigns a fixed atom map number to the current atom through the panel's
 * canvas, selected when the atom already carries that number.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class MapAction extends AbstractStateAction {

	private SketchPanel panel;
	private MolAtom atom;
	private int value;

	public MapAction(SketchPanel panel, String actionClassKey, int value) {
		super(actionClassKey);
		this.panel = panel;
		this.value = value;
		setRadio(true);
		update();
	}

	private void update() {
		// An atom that is not mappable stays enabled while it still has a map number above zero,
		// so that number can still be replaced.
		setEnabled(atom != null && (atom.isMappable() || atom.getAtomMap() > 0));
		setSelected(isEnabled() && atom.getAtomMap() == value);
	}

	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		panel.getCanvas().setAtomMap(atom, value);
	}
}
