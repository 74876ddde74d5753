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
 * Updatable list of atom {@link RGroupAction}s.
 */
public class AtomRGroupListAction
        extends AbstractDynamicAction
        implements PopupActionProvider
{
    /**
     * R1..R32 are offered, followed by a generic "R" with value 0, for 33 entries in all.
     */
    private static final int MAX_GROUP_NUMBER = 32;

	/**
     * Constructs an atom R group list action without a parent {@link SketchPanel}.
     */
    public AtomRGroupListAction() {
	}

	/**
     * Constructs an atom R group list action with a parent {@link SketchPanel}
     */
    public AtomRGroupListAction(SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(Object selection) {
        List list = new ArrayList();

        for (int i=1; i<=MAX_GROUP_NUMBER; ++i) 
            list.add(new RGroupAction(getPanel(), "R"+i, i));

        // The unnumbered R with value 0 comes last, after the numbered groups.
        list.add(new RGroupAction(getPanel(), "R", 0));

        return updateActions((Action[])list.toArray(new Action[list.size()]), selection);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or <CODE>null</CODE>.
	 */
    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Every element must be an RGroupAction. A null selection is passed on to setAtom as it
        // stands.
        for (int i = 0; i < actions.length; i++)
            ((RGroupAction)actions[i]).setAtom((MolAtom)selection);
        return actions;
    }

	/**
	 * Returns itself, if an atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env) {
	    MolAtom atom = lookupAtom(env);
		return (atom != null) ? createLocalInstance(atom) : null;
	}

}
