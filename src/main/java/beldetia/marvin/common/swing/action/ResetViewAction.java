/*
 * Action that calls the panel's doResetView when fired; its command name and label key are both
 * resetView, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ResetViewAction extends MAction {
    private MolPanel molPanel;

    public ResetViewAction(ResourceBundle resources, MolPanel molPanel) {
        super("resetView", resources.getString("resetView"));
        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doResetView();
    }
}
