/*
 * Action that forwards each firing to the page listener's doFitPageWidth; it keeps no state beyond
 * the listener given to the constructor and reads its label from fitPageWidth.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageWidthAction extends MAction {
    private PagesActions.Listener listener;

    public FitPageWidthAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("fitPageWidth", resources.getString("fitPageWidth"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doFitPageWidth();
    }
}
