/*
 * Toggle action that passes its selected state to the panel's doSetSetColoringEnabled on each
 * firing; its label comes from setColoringLabel, not from the command name setColoringEnabled.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SetColoringEnabledAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public SetColoringEnabledAction(ResourceBundle resources, MolPanel molPanel) {
        super("setColoringEnabled", resources.getString("setColoringLabel"));

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
         molPanel.doSetSetColoringEnabled(isSelected());
    }
}
