/*
 * Action that calls the panel's doRegenBonds when fired; its command name and label key are both
 * regenBonds, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RegenBondsAction extends MAction {

    private MolPanel molPanel;

    public RegenBondsAction(ResourceBundle resources, MolPanel molPanel) {
        super("regenBonds", resources.getString("regenBonds"));
        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doRegenBonds();
    }
}
