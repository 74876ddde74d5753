/*
 * Action that calls the page listener's doNextPage when fired; its command name and label key are
 * both nextPage, and a missing key fails construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class NextPageAction extends MAction {

    private PagesActions.Listener listener;

    public NextPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("nextPage", resources.getString("nextPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doNextPage();
    }
}
