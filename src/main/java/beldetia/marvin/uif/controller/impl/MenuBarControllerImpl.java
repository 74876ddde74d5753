package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.MenuBarController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controller for a menu bar: the menus of the group's items become the menus of the bar.
 */
class MenuBarControllerImpl extends AbstractTopLevelController implements MenuBarController {

    MenuBarControllerImpl(ItemGroup group, BindingManager manager, ItemControllerFactory factory) {
        super(group, factory, manager);
        updateBindings();
    }

    public JMenuBar getMenuBar() {
        return (JMenuBar) getContainer();
    }

    @Override
    protected JComponent createContainer() {
        return getMenuFactory().createMenuBar();
    }

    /**
     * Every group is a menu of the bar; an item is there if its action makes a menu itself.
     */
    @Override
    protected ItemController createController(Item item) {
        return item instanceof ItemGroup
                ? getFactory().createSubmenuController((ItemGroup) item) : createMenuController(item);
    }

    @Override
    protected void fillContainer(ItemController controller) {
        // the group controller puts its menu into a popup; the menu moves on into the bar
        JPopupMenu holder = new JPopupMenu();
        ((MenuItemController) controller).fill(holder);
        for (Component c : holder.getComponents()) {
            if (c instanceof JMenu) {
                getMenuBar().add((JMenu) c);
            }
        }
    }
}
