package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

/**
 * Toggle for one enhanced-stereo value, stored as the packed integer that getStereo builds.
 */
class EnhancedStereoAction extends AbstractStateAction {

	private SketchPanel panel;
	private MolAtom atom;
	private Integer stereo;

	public EnhancedStereoAction(SketchPanel panel, String actionClassKey, int stereo) {
		super(actionClassKey);
		this.panel = panel;
		this.stereo = new Integer(stereo);
		update();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.getCanvas().setEnhancedStereo(atom, stereo);
	}

	void setAtom(MolAtom atom) {
		this.atom = atom;
		update();
	}

	/**
	 * Get stereo flags as an integer. Type and group are encoded in the lower
	 * and upper 16 bits respectively.
	 * @return null for too high stereo group number
	 */
	private Integer getStereo() {
		int stereoFlags = atom.getStereoGroupType();
		// Only types 2 and 3 carry a group number. Other types are compared on the type alone.
		if (stereoFlags == 2 || stereoFlags == 3) {
			int group = atom.getStereoGroupNumber();
			// Capping at 0x7FFF keeps the shifted value positive: 0x7FFF << 16 is 0x7FFF0000.
			// Returning null makes the equals check in update fail, so no action is selected.
			if (group > 0x7FFF)
				return null;
			// Example: type 2 in group 3 gives 0x00030002.
			stereoFlags |= (group << 16);
		}
		return new Integer(stereoFlags);
	}

	private void update() {
		setEnabled(AbstractSketchAction.isNormalAtom(atom));
		setSelected(isEnabled() && stereo.equals(getStereo()));
	}

}
