package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * A selectable atom radical action.
 *
 * @see AbstractSelectionToggleAction
 */
public abstract class AtomRadicalAction
        extends AbstractSelectionToggleAction
        implements PopupActionProvider {

    /**
     * Radical value this action writes and compares against MolAtom.getRadical.
     */
    private int value;

    /**
     * No-panel form. Unlike the panel form, it does not call stateChanged.
     */
    protected AtomRadicalAction(int id) {
        super(true);
        value = id;
    }

	/**
     * Constructs an atom radical action with a parent {@link SketchPanel}.
     */
    protected AtomRadicalAction(SketchPanel panel, int id) {
        super(panel, true);
        value = id;
        // Runs after value is assigned, so any state worked out here sees this action's value.
        stateChanged();
    }

	/**
	 * Returns <CODE>true</CODE>, if the radical value of this action is the current selected atom radical value.
	 */
    protected boolean isSelected(Object selection) {
        MolAtom atom = (MolAtom)selection;
        // isEnabledFor rejects null first, so getRadical is never reached for a null selection.
        return isEnabledFor(atom) && atom.getRadical()==value;
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or <CODE>null</CODE>.
	 */
    protected Object getSelection() {
        return getSelectedAtom();
    }

	/**
	 * Atom radical option can be set only for normal atom.
	 *
	 * @return <CODE>true</CODE> if the selected {@link MolAtom} is a normalAtom.
	 */
    protected boolean isEnabledFor(Object selection) {
        MolAtom atom = (MolAtom) selection;
        return atom!=null && isNormalAtom(atom);
    }

    protected void actionPerformed(Object selection) {
        // Sets the radical through the canvas, using the selected atom and this action's value.
        getPanel().getCanvas().setRadical((MolAtom)selection, value);
    }

	/**
	 * Returns the filtered local instance, if an atom is under the cursor.
	 */
    public javax.swing.Action createLocalInstance(Context env) {
        MolAtom atom = lookupAtom(env);
        return (atom != null) ? filterAction(createLocalInstance(atom)) : null;
    }

    /**
     * No radical.
     */
    public static final class None extends AtomRadicalAction {
    	public None() {
			super(0);
		}
    	public None(SketchPanel panel) {
            super(panel, 0);
        }
    }

    public static final class Rad1 extends AtomRadicalAction {
    	public Rad1() {
			super(1);
		}
    	public Rad1(SketchPanel panel) {
            super(panel, 1);
        }
    }

    /**
     * Each variant fixes one value: 0, 1, 6, 10, 2, 7, 11 or 3. isSelected matches on equality, so
     * two variants sharing a value would both show as selected.
     */
    public static final class Rad2Singlet extends AtomRadicalAction {
    	public Rad2Singlet() {
			super(6);
		}
    	public Rad2Singlet(SketchPanel panel) {
            super(panel, 6);
        }
    }

    public static final class Rad2Triplet extends AtomRadicalAction {
    	public Rad2Triplet() {
			super(10);
		}
    	public Rad2Triplet(SketchPanel panel) {
            super(panel, 10);
        }
    }

    public static final class Rad2 extends AtomRadicalAction {
    	public Rad2() {
			super(2);
		}
    	public Rad2(SketchPanel panel) {
            super(panel, 2);
        }
    }

    public static final class Rad3Doublet extends AtomRadicalAction {
    	public Rad3Doublet() {
			super(7);
		}
    	public Rad3Doublet(SketchPanel panel) {
            super(panel, 7);
        }
    }

    public static final class Rad3Quartet extends AtomRadicalAction {
    	public Rad3Quartet() {
			super(11);
		}
    	public Rad3Quartet(SketchPanel panel) {
            super(panel, 11);
        }
    }

    public static final class Rad3 extends AtomRadicalAction {
    	public Rad3() {
			super(3);
		}
    	public Rad3(SketchPanel panel) {
            super(panel, 3);
        }
    }
}
