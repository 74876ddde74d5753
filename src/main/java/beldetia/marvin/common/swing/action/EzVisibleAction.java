/*
 * Toggle action that passes its selected state to the panel's doSetEzVisible each time it fires,
 * so the panel's setting follows the toggle.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class EzVisibleAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public EzVisibleAction(ResourceBundle resources, MolPanel molPanel) {
        super("ezVisible", resources.getString("ezVisibleLabel"));

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
         // The state is read at each firing rather than kept in a field.
         molPanel.doSetEzVisible(isSelected());
    }
}
