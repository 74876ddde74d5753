/*
 * Action whose only behaviour is calling the page listener's doFitPage; the command name and the
 * resource key are both fitPage, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageAction extends MAction {
    private PagesActions.Listener listener;

    public FitPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("fitPage", resources.getString("fitPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doFitPage();
    }
}
