/*
 * Action that calls the page listener's doPreviousPage when fired; its command name and label key
 * are both previousPage, and a missing key makes construction throw MissingResourceException.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreviousPageAction extends MAction {
    private PagesActions.Listener listener;

    public PreviousPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("previousPage", resources.getString("previousPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doPreviousPage();
    }
}
