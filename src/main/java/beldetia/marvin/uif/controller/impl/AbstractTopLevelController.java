/*
 * Serves as the base for the popup, toolbar and menu bar controllers. It owns the group, the item
 * controller factory and the binding manager, and builds its Swing container lazily. getContainer
 * creates the container through the subclass and fills it; fill asks the subclass for a controller
 * per visible item and lets it add components. The controllers are kept, so that clear can dispose
 * them before a refill. contentChanged rebuilds only when a container already exists, and dispose
 * releases the item controllers and then every binding of the manager.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.ButtonFactory;
import beldetia.marvin.uif.util.swing.MenuFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Shows a group in one container (popup, toolbar, menu bar). The container is made on first use
 * and filled with a controller for each visible item.
 */
abstract class AbstractTopLevelController {
    private final ItemGroup group;
    private final ItemControllerFactory factory;
    private final BindingManager manager;
    /**
     * Holds the controllers of the current fill, in item order; clear disposes and empties them,
     * so the bindings of removed components do not stay registered.
     */
    private final List<ItemController> controllers = new ArrayList<ItemController>();
    private final MenuFactory menuFactory = new MenuFactory();
    private final ButtonFactory buttonFactory = new ButtonFactory();
    /**
     * Null until getContainer first runs; hasComponent tests exactly this.
     */
    private JComponent container;

    AbstractTopLevelController(ItemGroup group, ItemControllerFactory factory,
            BindingManager manager) {
        this.group = group;
        this.factory = factory;
        this.manager = manager;
    }

    protected abstract JComponent createContainer();

    protected abstract void fillContainer(ItemController controller);

    /**
     * @return the item's controller, <code>null</code> to leave the item out
     */
    protected abstract ItemController createController(Item item);

    public JComponent getContainer() {
        if (container == null) {
            // The field is set before fill, because fill and the subclass's fillContainer read the
            // container (for example through getMenuBar).
            container = createContainer();
            fill();
        }
        return container;
    }

    protected boolean hasComponent() {
        return container != null;
    }

    /**
     * Gives every binding of this controller the current context.
     */
    protected void updateBindings() {
        manager.setContext(getContext());
    }

    /**
     * Fills the container again, if it exists.
     */
    protected void contentChanged() {
        if (hasComponent()) {
            clear();
            fill();
        }
    }

    private void fill() {
        // The context is set before any controller is made, so new bindings start with the current
        // settings.
        manager.setContext(getContext());
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            // A hidden item gets no controller at all, and a null controller from the subclass
            // leaves the item out as well.
            if (item.isVisible()) {
                ItemController controller = createController(item);
                if (controller != null) {
                    controllers.add(controller);
                    fillContainer(controller);
                }
            }
        }
        // Only popups are trimmed and packed: separators left at the ends, or doubled by left-out
        // items, are removed, and pack resizes the popup to its new content.
        if (container instanceof JPopupMenu) {
            ItemControllerFactory.removeExtraSeparators((JPopupMenu) container);
            ((JPopupMenu) container).pack();
        }
        container.revalidate();
        container.repaint();
    }

    /**
     * Each controller is disposed first, so the bindings of its components are released; removeAll
     * then only detaches the components.
     */
    private void clear() {
        for (ItemController controller : controllers) {
            controller.dispose();
        }
        controllers.clear();
        container.removeAll();
    }

    protected ItemController createMenuController(Item item) {
        return factory.createMenuController(item);
    }

    protected MenuFactory getMenuFactory() {
        return menuFactory;
    }

    protected ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    protected ItemControllerFactory getFactory() {
        return factory;
    }

    protected ItemGroup getGroup() {
        return group;
    }

    protected ConfigurationContext getContext() {
        // Only menu icons and mnemonics come from overridable getters; text, icons and small icon
        // size are always true, true, false here.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic(), true, true, false);
    }

    protected boolean getShowMenuIcons() {
        return true;
    }

    protected boolean getShowMnemonic() {
        return true;
    }

    /**
     * Looks only at the controllers of the last fill, so before the first fill the result is
     * false.
     */
    protected boolean hasVisibleDynamicItem() {
        for (ItemController controller : controllers) {
            if (controller.isDynamic()) {
                return true;
            }
        }
        return false;
    }

    public void dispose() {
        if (hasComponent()) {
            clear();
        }
        // Runs even when no container was ever made.
        manager.releaseAll();
    }
}
