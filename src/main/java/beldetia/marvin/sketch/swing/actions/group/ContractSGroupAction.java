/*
 * Contracts an expanded group in the sketch, either the selected group or, when none is selected,
 * whatever the editor reports as contractable. getSelection supplies the selected group and
 * isEnabledFor judges it. actionPerformed wraps the group in an SgroupPO and hands it to the
 * panel's doContractSgroup. createLocalInstance builds popup entries from a context.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ContractSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public ContractSGroupAction() {}
    

	
	public ContractSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object object) {
        SgroupPO sgroupPO = null;
        // A null object skips wrapping, so the panel receives a null SgroupPO instead of a
        // specific group.
        if (object != null)
            sgroupPO = new SgroupPO((Sgroup)object);
        getPanel().doContractSgroup(sgroupPO);
    }

    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object object) {
        if (object == null)
            return getEditor().hasContractableOrExpandableSgroup(true);
        else
            return (object instanceof Expandable) && ((Expandable)object).isExpanded();
    }

    public Action createLocalInstance(Context ctx) {
        MSelectionDocument mol = lookupSelectionDocument(ctx);
        Sgroup sgroup = lookupSGroup(ctx);
        Action action = null;
        // A group in the context yields a per-group instance; otherwise this shared instance is
        // offered only for an empty selection document, and any other case passes null to
        // filterAction.
        if (sgroup != null)
            action = createLocalInstance(sgroup);
        else if (mol.isEmpty())
            action = this;
        
		return filterAction(action);
    }

}
