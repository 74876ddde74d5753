/*
 * Action that asks the panel to doOpenMSpace when fired; whether it starts enabled depends on
 * Environment.isMSpaceEnabled, checked in the constructor.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.Environment;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class OpenMSpaceAction extends MAction {
    private MolPanel molPanel;

    public OpenMSpaceAction(ResourceBundle resources, MolPanel molPanel) {
        super("openMSpace", resources.getString("openMSpace"));
        // Nothing in this class checks the environment again, so the enabled state set here stays
        // unless other code changes it.
        setEnabled(Environment.isMSpaceEnabled());

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doOpenMSpace();
    }
}
