/*
 * Builds and drives a popup menu for an item group. The base controller gets the JPopupMenu from
 * createContainer, makes a menu controller for each item and lets each one fill the popup. A
 * single listener, attached when the menu is created, rebuilds the content just before the popup
 * shows if a visible dynamic item exists. It can also dispose the whole controller after the popup
 * closes, deferred to the event queue. dispose detaches that same listener before the base cleanup
 * runs.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.PopupController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupControllerImpl extends AbstractTopLevelController implements PopupController {
    /**
     * One listener instance is kept so that dispose can remove exactly the object that
     * createContainer added.
     */
    private PopupMenuListener listener = new PopupHandler();
    private boolean disposeOnClose;

    public PopupControllerImpl (ItemGroup group, BindingManager manager, ItemControllerFactory factory, boolean disposeOnClose) {
        super (group, factory, manager);
        this.disposeOnClose = disposeOnClose;
        updateBindings();
    }

	public JPopupMenu getPopup () {
        // The cast relies on the container being the JPopupMenu built in createContainer.
        return ((JPopupMenu)getContainer());
    }

    @Override
    protected JComponent createContainer() {
        JPopupMenu menu = getMenuFactory().createPopupMenu ();
        // Each created menu gets the listener here, and dispose is where it is taken off again.
        menu.addPopupMenuListener (listener);
        return menu;
    }

    @Override
    protected void fillContainer(ItemController controller) {
        ((MenuItemController)controller).fill (getPopup ());
    }

    @Override
    protected ItemController createController(Item item) {
        // Items become menu controllers, which is what lets fillContainer cast them to
        // MenuItemController.
        return createMenuController (item);
    }

    private boolean needUpdate () {
      return hasVisibleDynamicItem ();
    }

    private class PopupHandler implements PopupMenuListener {
        public void popupMenuCanceled (PopupMenuEvent e) {
            // nothing to do
        }

        public void popupMenuWillBecomeInvisible (PopupMenuEvent e) {
          // Disposal is posted with invokeLater, so it runs after the menu has finished hiding
          // instead of tearing down the controller inside the menu's own listener callback.
          if (disposeOnClose) SwingUtilities.invokeLater (new Runnable () {
              public void run () {
                dispose ();
              }
            });
        }

        public void popupMenuWillBecomeVisible (PopupMenuEvent e) {
            // Content is rebuilt only when some visible dynamic item exists, so a popup holding
            // only static items is shown as it was built.
            if (needUpdate ()) contentChanged();
        }
    }

    @Override
    public void dispose () {
      // The listener is removed only when a popup component exists; otherwise there is nothing to
      // detach.
      if (hasComponent ()) getPopup ().removePopupMenuListener (listener);
      super.dispose ();
    }
}
