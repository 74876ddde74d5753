/*
 * Action that calls the page listener's doLastPage when fired; its command name and label key are
 * both lastPage, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LastPageAction extends MAction {
    private PagesActions.Listener listener;

    public LastPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("lastPage", resources.getString("lastPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doLastPage();
    }
}
