package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Updatable list of atom {@link beldetia.marvin.sketch.swing.actions.atom.ChargeAction}s.
 */
public class AtomChargeListAction 
        extends AbstractDynamicAction 
        implements PopupActionProvider {

    /**
     * Largest charge magnitude offered. The list holds 0, +1..+MAX_CHARGE, one separator and
     * -1..-MAX_CHARGE, so with 9 it has 20 slots.
     */
    public static final int MAX_CHARGE = 9;

	/**
	 * Constructs an atom charge list action without a parent {@link SketchPanel}.
	 */
    public AtomChargeListAction() {}

	/**
	 * Constructs an atom charge list action with a parent {@link SketchPanel}.
	 */
    public AtomChargeListAction(SketchPanel panel) {
        super(panel);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or <CODE>null</CODE>.
	 */
    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] createActions(Object selection) {
        // New actions are bound to the atom before they are returned, so their state matches the
        // selection.
        ChargeAction[] actions = createActions();
        updateActions(actions, (MolAtom)selection);
        return actions;
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        updateActions(actions, (MolAtom)selection);
        return actions;
    }

    /**
     * Skips the null separator slot. Every other element must be a ChargeAction.
     */
    private void updateActions(Action[] actions, MolAtom atom) {
        for (int i=0; i<actions.length; ++i)
            if (actions[i] != null)
                ((ChargeAction)actions[i]).setAtom(atom);
    }

	/**
	 * Returns itself, if an atom that is not an S-group atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env) {
	    MolAtom atom = lookupAtom(env, false);
		// S-group atoms get no charge menu.
		return (atom!=null && !isSGroupAtom(atom)) ? createLocalInstance(atom) : null;
	}


    /**
     * Creates the charge actions: zero, the positive charges, a <CODE>null</CODE>
     * separator, then the negative charges.
     */
    private ChargeAction[] createActions() {
        List list = new ArrayList();
        
        list.add(createAction(0));
        for (int i=1; i<=MAX_CHARGE; ++i)
            list.add(createAction(i));
            
        // Separator between the positive and negative charges. Anything reading the array must
        // allow this null.
        list.add(null);

        for (int i=1; i<=MAX_CHARGE; ++i)
            list.add(createAction(-i));

        return (ChargeAction[])list.toArray(new ChargeAction[list.size()]);
    }

    private ChargeAction createAction(int charge) {
        // Only positive values get an explicit sign. Integer.toString already gives "-4" for -4,
        // and "0" stays unsigned.
        String sgn = charge>0 ? "+" : ""; 
        return new ChargeAction(getPanel(), sgn+Integer.toString(charge), charge);
    }
}
