/*
 * Selection-driven action that removes the selected atom through the panel's canvas, enabled only
 * while the selection is a MolAtom. For context menus it builds a local instance for the atom
 * found in the popup context, or returns null when the context holds no atom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class RemoveAtomAction extends AbstractSelectionAction implements PopupActionProvider {

	public RemoveAtomAction() {
		super();
	}

	public RemoveAtomAction(SketchPanel panel) {
		super(panel);
		stateChanged();
	}

	@Override
	protected Object getSelection() {
		return getSelectedAtom(false);
	}

	@Override
	protected boolean isEnabledFor(Object selection) {
		return selection instanceof MolAtom;
	}

	@Override
	protected void actionPerformed(Object selection) {
		MolAtom atom = (MolAtom)selection;
		getPanel().getCanvas().doRemoveAtom(atom);
	}

	@Override
	public Action createLocalInstance(Context ctx) {
		MolAtom atom = lookupAtom(ctx, false);
		return atom != null ? createLocalInstance(atom) : null;
	}

}
