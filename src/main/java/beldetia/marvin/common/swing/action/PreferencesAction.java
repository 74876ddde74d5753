/*
 * Action that calls the panel's doPreferences when fired; its command name and label key are both
 * preferences, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreferencesAction extends MAction {

    private MolPanel molPanel;

    public PreferencesAction(ResourceBundle resources, MolPanel molPanel) {
        super("preferences",resources.getString("preferences"));

        this.molPanel = molPanel;
    }

    protected void doAction(ActionEvent event) {
        molPanel.doPreferences();
    }
}
