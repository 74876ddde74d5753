/*
 * Action that calls the panel's doSource when fired; its command name and label key are both
 * source, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SourceAction extends MAction {


    private MolPanel molPanel;

    public SourceAction(ResourceBundle resources, MolPanel molPanel) {
        super("source", resources.getString("source"));

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
         molPanel.doSource();
    }

}
