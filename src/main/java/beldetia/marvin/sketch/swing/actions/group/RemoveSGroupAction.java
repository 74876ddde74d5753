/*
 * Removes a selected group from the sketch: any Sgroup enables the action, and running it wraps
 * the group in an SgroupPO for the panel's doRemoveSgroup. The popup path builds a per-group
 * instance from the context and returns it only when that instance is enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;

import javax.swing.Action;

public class RemoveSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveSGroupAction() {}
    

	
	public RemoveSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object object) {
        // The object is wrapped without a null test; isEnabledFor admits only Sgroup instances,
        // which excludes null.
        getPanel().doRemoveSgroup(new SgroupPO((Sgroup)object));
    }

    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object object) {
        return object instanceof Sgroup;
    }

    public Action createLocalInstance(Context ctx) {
        Sgroup sgroup = lookupSGroup(ctx);

        if (sgroup != null) {
            Action action = null;
            
        	action = createLocalInstance(sgroup);
            
            // A missing group and a disabled per-group instance both end in null.
            if (action.isEnabled())
            	return action;
        }

        return null;
    }

}
