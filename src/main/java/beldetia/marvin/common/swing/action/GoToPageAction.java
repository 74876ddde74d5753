/*
 * Action that calls the page listener's doGoToPage when fired; the listener does the work, and the
 * label comes from the bundle key goToPage.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class GoToPageAction extends MAction {
    private PagesActions.Listener listener;

    public GoToPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("goToPage", resources.getString("goToPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doGoToPage();
    }
}
