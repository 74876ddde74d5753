/*
 * Action with its own command and label key, goToPageFromMenu, that calls the listener's separate
 * doGoToPageFromMenu rather than the doGoToPage used by GoToPageAction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class GoToPageFromMenuAction extends MAction {
    private PagesActions.Listener listener;

    public GoToPageFromMenuAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("goToPageFromMenu", resources.getString("goToPageFromMenu"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doGoToPageFromMenu();
    }
}
