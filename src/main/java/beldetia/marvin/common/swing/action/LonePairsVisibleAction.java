/*
 * Toggle action that passes its selected state to the panel's doSetLonePairsVisible on each
 * firing; the label key lonePairsVisibleLabel differs from the command name lonePairsVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsVisibleAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public LonePairsVisibleAction(ResourceBundle resources, MolPanel molPanel) {
        super("lonePairsVisible", resources.getString("lonePairsVisibleLabel"));

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
         molPanel.doSetLonePairsVisible(isSelected());
    }
}
