/*
 * Toggle action that passes its selected state to the panel's doSetRgroupsVisible on each firing;
 * its label comes from rgroupsLabel, not from the command name rgroupsVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RgroupsVisibleAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public RgroupsVisibleAction(ResourceBundle resources, MolPanel molPanel) {
        super("rgroupsVisible", resources.getString("rgroupsLabel"));
        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
         molPanel.doSetRgroupsVisible(isSelected());
    }
}
