/*
 * Opens the data editor for a data group: the selected DataSgroup is the selection, only a
 * DataSgroup enables the action, and running it hands that group to the panel's doEditData.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class EditDataAction extends AbstractSelectionAction implements PopupActionProvider {

    public EditDataAction() {}
    

	
	public EditDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object object) {
        // The cast matches isEnabledFor, which accepts DataSgroup instances alone.
        getPanel().doEditData((DataSgroup)object);
    }

    @Override
    protected Object getSelection() {
        return getSelectedDataSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object selection) {
        // instanceof is false for null, so a missing selection also leaves the action disabled.
        return selection instanceof DataSgroup;
    }

    public Action createLocalInstance(Context ctx) {
        DataSgroup dataSgroup = lookupDataSgroup(ctx);
        
        // Without a data group in the context the result is null, so no local instance is made.
        return dataSgroup != null ? createLocalInstance(dataSgroup) : null;
    }

}
