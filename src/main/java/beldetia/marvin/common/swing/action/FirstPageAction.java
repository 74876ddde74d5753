/*
 * Action that hands each firing to the shared page listener's doFirstPage; its label comes from
 * the bundle key firstPage, and a missing key makes construction throw MissingResourceException.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FirstPageAction extends MAction {
    private PagesActions.Listener listener;

    public FirstPageAction(ResourceBundle resources, PagesActions.Listener listener) {
        super("firstPage", resources.getString("firstPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent event) {
        listener.doFirstPage();
    }
}
