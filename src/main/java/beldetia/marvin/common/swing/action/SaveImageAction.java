/*
 * Action that calls the panel's doSaveImage when fired; its command name and label key are both
 * saveImage, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SaveImageAction extends MAction {
    MolPanel molPanel;

    public SaveImageAction(ResourceBundle resources, MolPanel molPanel) {
        super("saveImage", resources.getString("saveImage"));
        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doSaveImage();
    }
}
