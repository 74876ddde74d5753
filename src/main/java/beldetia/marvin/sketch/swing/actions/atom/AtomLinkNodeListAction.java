package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * An atom link node list action with sub-actions
 *
 * @see LinkNodeAction
 * @see beldetia.marvin.uif.action.PopupActionProvider
 */
public class AtomLinkNodeListAction
            extends AbstractDynamicAction
            implements PopupActionProvider
{
    /**
     * Largest repetition number offered in the list.
     */
    private static final int MAX_LINK_NUMBER = 100;
    /**
     * Set in each constructor rather than at declaration. Any new constructor must assign it too,
     * or createActions fails on a null bundle.
     */
    private ResourceBundle bundle;

    /**
	 * Constructs an atom link node list action without a parent {@link SketchPanel}.
	 */
    public AtomLinkNodeListAction() throws Throwable {
        bundle = ResourceBundle.getBundle(((listActionClass == null) ? (listActionClass = loadClass("beldetia.marvin.sketch.swing.actions.atom.AtomLinkNodeListAction")) : listActionClass).getName());
    }

	/**
	 * Constructs an atom link node list action with a parent {@link SketchPanel}.
	 */
    public AtomLinkNodeListAction(SketchPanel panel) throws Throwable {
        super(panel);
        bundle = ResourceBundle.getBundle(((listActionClass == null) ? (listActionClass = loadClass("beldetia.marvin.sketch.swing.actions.atom.AtomLinkNodeListAction")) : listActionClass).getName());
    }


    protected Action[] createActions(Object selection) {
        MolAtom atom = (MolAtom)selection; 
        
        // Atoms that LinkNodeAction rejects get an empty menu.
        if (atom != null && LinkNodeAction.isEnabledFor(atom))
        {
            List list = new ArrayList();
    
            // The "none" entry uses repetition 1.
            list.add(new LinkNodeAction(getPanel(), bundle.getString("noneLabel"), atom, 1));
    
            int min = atom.getMinRepetitions();
            // When min is 1, the loop starts at 2, so the 1 already held by "none" is not offered
            // twice. For example, min 1 gives L1-2..L1-100, 100 entries with "none". A min above
            // 100 leaves only "none".
            for (int i = (min == 1) ? min + 1 : min; i <= MAX_LINK_NUMBER; i++) {
                list.add(new LinkNodeAction(getPanel(), new StringBuffer().append("L").append(min).append("-").append(i).toString(), atom, i));
            }
    
            return (Action[]) list.toArray(new Action[list.size()]);
        }
        else 
            return new Action[0]; 
    }

    /**
     * Returns the middle atom of the selection if a link node can be created
     * there, otherwise <CODE>null</CODE>.
     */
    private MolAtom getMiddleSelectionAtom() {
        MoleculeGraph mol = getEditor().getSelectionDocument().getMainMoleculeGraph();
        // A main molecule with exactly one atom gives no middle atom.
        if (getEditor().isLinkNodeCreationPossible() && mol.getAtomCount()!=1)
            return getEditor().getMiddleSelectionAtom();
        else
            return null;
    }

    /**
	 * Returns the currently selected atom,
	 * the latest selected one or
	 * <CODE>null</CODE>.
	 */
	protected Object getSelection()
	{
	    MolAtom atom = getSelectedAtom(false); 
	    // With no directly selected atom, the middle atom of the selection is used instead.
	    if (atom == null)
	        atom = getMiddleSelectionAtom(); 
	    
	    // isAllowed also rejects null, so this yields null when no atom was found.
	    return isAllowed(atom) ? atom : null;
	}
	
    protected Action[] updateActions(Action[] actions, Object selection) {
        // The list is rebuilt because its entries depend on the atom's minimum repetitions.
        return createActions(selection);
    }
	/**
	 * Returns itself, if an atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env) {
		MolAtom atom = lookupAtom(env, false);
		if (atom == null) {
			atom = getMiddleSelectionAtom();	
		}
		return isAllowed(atom) ? createLocalInstance(atom) : null;
	}

	private boolean isAllowed(MolAtom atom) {
		// Atoms with atomic number 118 get no link node menu.
		return atom != null && atom.getAtno() != MolAtom.MULTICENTER;
	}

	static Class loadClass(String className) throws Throwable
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError().initCause(e);
		}
	}

	static Class listActionClass;
}
