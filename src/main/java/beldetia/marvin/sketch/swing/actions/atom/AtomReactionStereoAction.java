package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Toggle for an atom's reaction stereo value: None 0, Inversed 1, Retained 2. The variant whose
 * value equals getReactionStereo shows as selected.
 */
public class AtomReactionStereoAction 
        extends AbstractSelectionToggleAction 
        implements PopupActionProvider {
    
    private int value;

	public static class None extends AtomReactionStereoAction {

		public None() {
			super(0);
		}
		public None(SketchPanel panel) {
			super(panel, 0);
		}
	}
	
	public static class Inversed extends AtomReactionStereoAction {

		public Inversed() {
			super(1);
		}
		public Inversed(SketchPanel panel) {
			super(panel, 1);
		}
	}

	public static class Retained extends AtomReactionStereoAction {
    	public Retained() {
			super(2);
		}
    	public Retained(SketchPanel panel) {
			super(panel, 2);
		}
	}
    
    /**
     * No-panel form. It does not call stateChanged.
     */
    protected AtomReactionStereoAction(int value) {
        super(true);
        this.value = value;
    }

    /**
     * Constructs an atom reaction stereo action with a parent {@link SketchPanel}.
     */
    protected AtomReactionStereoAction(SketchPanel panel, int value) {
        super(panel, true);
        this.value = value;
        // Runs after value is assigned, so any state worked out here sees this action's value.
        stateChanged();
    }

    /**
     * Returns <CODE>true</CODE>, if the value of this action is the current selected atom reaction stereo value.
     */
    protected boolean isSelected(Object selection) {
        MolAtom  atom = (MolAtom)selection;
        // A null selection yields false before getReactionStereo is called.
        return atom != null  && isEnabledFor(selection) && atom.getReactionStereo() == value;
    }

    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom)selection;
        getPanel().getCanvas().setReactionStereo(atom, value);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or <CODE>null</CODE>.
	 */
    protected Object getSelection() {
        return getSelectedAtom();
    }

	/**
	 * Atom reaction stereo option can be set only for normal atom.
	 * @return <CODE>true</CODE> if the selected {@link MolAtom} is a normalAtom.
	 */
	protected boolean isEnabledFor(Object selection) {
		MolAtom atom = (MolAtom) selection;
		// Only normal atoms qualify, the same rule as for radicals.
		return atom!=null && isNormalAtom(atom);
	}

	/**
	 * Returns the filtered local instance, if an atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env)
	{
        MolAtom atom = lookupAtom(env);
        return (atom != null) ? filterAction(createLocalInstance(atom)) : null;
	}

}
