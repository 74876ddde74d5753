/*
 * Radio action that sets an atom's isotope to a fixed code through the panel's canvas. Selection
 * compares both parts of the code: code 0x1002 is selected only for mass number 2 with the special
 * symbol preferred, and plain 2 only for mass number 2 without it.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class IsotopeAction extends AbstractStateAction {

	private SketchPanel panel;
	private int isotope;
	private MolAtom atom;

	public IsotopeAction(SketchPanel panel, MolAtom atom, String actionClassKey, int isotope) {
		super(actionClassKey);
		this.panel = panel;
		this.isotope = isotope;
		setRadio(true);
		this.atom = atom;
		update();
	}

	private void update() {
		setEnabled(AbstractSketchAction.isNormalAtom(atom));
		// getMassno is called with no null check, so the atom passed to the constructor or to
		// setAtom must be non-null.
		int calculatedIsotope = atom.getMassno();
		// bit 0x1000 marks the preferred special isotope symbol
		boolean isSpecSymbol = (isotope & 0x1000) != 0; 
		boolean isSetSpecSymbolPreferred = atom.isSpecIsotopeSymbolPreferred(); 
		setSelected(isEnabled() && calculatedIsotope == (isotope & ~0x1000) && isSpecSymbol == isSetSpecSymbolPreferred);
	}

	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.getCanvas().setIsotope(atom, isotope);
	}
}
