/*
 * Action that forwards each firing to the page listener's doFitPageHeight; it keeps no state
 * beyond the listener given to the constructor and reads its label from fitPageHeight.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageHeightAction extends MAction {
    private PagesActions.Listener listener;

    public FitPageHeightAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("fitPageHeight", resources.getString("fitPageHeight"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doFitPageHeight();
    }
}
