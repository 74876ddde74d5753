/*
 * Turns the items of a model group into Swing components for menus, popups and toolbars, one
 * controller per item. createMenuController chooses the controller by the kind of item. Each
 * controller's fill adds components to a popup menu or a toolbar, binds them through the shared
 * binding manager and records them, so that dispose can release the bindings. Group controllers
 * create child controllers recursively and own them. A dynamic child makes its enclosing groups
 * dynamic, and a submenu with dynamic content is rebuilt each time it opens. removeExtraSeparators
 * tidies popups after items have been left out.
 */
package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.NullAction;
import beldetia.marvin.uif.util.swing.PopupButton;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Makes the item controllers of one top-level controller. An item stands for the action the
 * registry has under its id; with a context, an action that is a {@link PopupActionProvider}
 * is replaced by its instance for that context, and left out when it has none. A
 * {@link DynamicMenuProvider} puts its current actions in place of the item, a
 * {@link ComponentProvider.MenuItemProvider} its own menu item, a {@link StateAction} a check
 * box or radio item (a toggle button on a toolbar). A group is a submenu (a popup button on a
 * toolbar).
 */
public class ItemControllerFactory {
    private final ActionRegistry registry;
    private final BindingManager manager;
    /**
     * Non-null only for popups; it is what switches ActionController to the local instances of
     * PopupActionProvider actions.
     */
    private final Context context;

    /**
     * @param context the context of a popup, <code>null</code> for menus and toolbars
     */
    public ItemControllerFactory(ActionRegistry registry, BindingManager manager,
            Context context) {
        this.registry = registry;
        this.manager = manager;
        this.context = context;
    }

    /**
     * A popup group (not a menu) inside a menu or popup is a section: its items in place, between
     * separators.
     */
    public MenuItemController createMenuController(Item item) {
        // A separator is tested first, whatever else the item is.
        if (item.isSeparator()) {
            return new SeparatorController();
        } else if (item instanceof DefaultItemGroup) {
            return new SectionController((ItemGroup) item);
        } else if (item instanceof ItemGroup) {
            return createSubmenuController((ItemGroup) item);
        }
        // Every remaining item is shown through the action registered under its id.
        return new ActionController(item);
    }

    /**
     * @return the controller that shows the group as a submenu, whatever its type
     */
    public MenuItemController createSubmenuController(ItemGroup group) {
        return new GroupController(group);
    }

    public ToolBarItemController createToolBarController(Item item) {
        // The cast holds because every controller made here extends AbstractController, which
        // implements both controller interfaces.
        return (ToolBarItemController) createMenuController(item);
    }

    /**
     * Removes separators at the ends of the popup and all but one of adjacent separators.
     */
    public static void removeExtraSeparators(JPopupMenu popup) {
        // Starting as true makes a leading separator count as a repeat. For [sep, A, sep, sep, B,
        // sep] the loop removes the first and the fourth entry, leaving [A, sep, B, sep], and the
        // check after the loop drops the trailing one, giving [A, sep, B].
        boolean lastWasSeparator = true;
        for (int i = 0; i < popup.getComponentCount(); i++) {
            boolean separator = popup.getComponent(i) instanceof JSeparator;
            if (separator && lastWasSeparator) {
                // The decrement makes the next pass look at the component that moved into this
                // slot.
                popup.remove(i--);
            }
            lastWasSeparator = separator;
        }
        // The loop keeps the first separator of each run, so at most one separator can remain at
        // the end; it is removed here.
        int last = popup.getComponentCount() - 1;
        if (last >= 0 && popup.getComponent(last) instanceof JSeparator) {
            popup.remove(last);
        }
    }

    private abstract class AbstractController implements MenuItemController,
            ToolBarItemController {
        /**
         * Holds the components this controller bound; dispose releases the binding of each and
         * forgets them.
         */
        private final List<JComponent> components = new ArrayList<JComponent>();
        /**
         * Set to true by a DynamicMenuProvider or by any dynamic child; no code here resets it to
         * false.
         */
        protected boolean dynamic;

        protected void bound(JComponent c) {
            components.add(c);
        }

        public boolean isDynamic() {
            return dynamic;
        }

        public void dispose() {
            for (JComponent c : components) {
                manager.release(c);
            }
            components.clear();
        }
    }

    private class SeparatorController extends AbstractController {
        public void fill(JPopupMenu popup) {
            popup.addSeparator();
        }

        public void fill(JToolBar toolBar) {
            toolBar.addSeparator();
        }
    }

    private class ActionController extends AbstractController {
        private final Item item;

        ActionController(Item item) {
            this.item = item;
        }

        /**
         * A missing action is reported on standard error and null is returned; both fill methods
         * then add nothing for the item.
         */
        private Action getRegisteredAction() {
            Action action = registry.getAction(item.getID());
            if (action == null) {
                System.err.println("uif: no action \"" + item.getID() + "\"");
            }
            return action;
        }

        public void fill(JPopupMenu popup) {
            Action registered = getRegisteredAction();
            Action action = registered;
            DisplayProperties display = item.getDisplayProperties();
            // A local instance is used only when there is a context; if createLocalInstance
            // returns null, the item is left out of the popup.
            if (context != null && registered instanceof PopupActionProvider) {
                action = ((PopupActionProvider) registered).createLocalInstance(context);
                // A different instance without its own name gets a display name from the item or
                // from the registered action's face, so the menu item does not show up blank.
                if (action != registered && action != null
                        && action.getValue(Action.NAME) == null) {
                    display = named(display, registry.getActionFace(item.getID(), null));
                }
            }
            if (action == null) {
                return;
            }
            BindingProvider provider = manager.createProvider(action, display);
            if (action instanceof ComponentProvider.MenuItemProvider) {
                JMenuItem menuItem = ((ComponentProvider.MenuItemProvider) action).getMenuItem();
                menuItem.removeActionListener(action);
                if (menuItem instanceof JMenu) {
                    provider.bind((JMenu) menuItem);
                } else {
                    provider.bind(menuItem);
                }
                menuItem.setName(item.getID());
                bound(menuItem);
                popup.add(menuItem);
            } else if (action instanceof DynamicMenuProvider) {
                // Marks this controller as dynamic, so an enclosing submenu is rebuilt with the
                // provider's current actions each time it opens.
                dynamic = true;
                for (Action a : ((DynamicMenuProvider) action).getMenuItems()) {
                    // A null entry in the provider's list stands for a separator.
                    if (a == null) {
                        popup.addSeparator();
                    } else {
                        // Each provided action gets its own provider with no display properties,
                        // and its menu item is not named after the item id.
                        popup.add(createMenuItem(a,
                                manager.createProvider(a, (DisplayProperties) null)));
                    }
                }
            } else {
                popup.add(createMenuItem(action, provider)).setName(item.getID());
            }
        }

        // a local instance without a name shows the registered action's
        private DisplayProperties named(DisplayProperties display, ActionProperties face) {
            // Builds a new object, so the item's own display properties stay unchanged. Only the
            // name, icon path and help id are carried over.
            DisplayProperties named = new DisplayProperties();
            named.setDisplayName(display.getDisplayName() != null ? display.getDisplayName()
                    : face.getName());
            named.setIconPath(display.getIconPath());
            named.setHelpID(display.getHelpID());
            return named;
        }

        private JMenuItem createMenuItem(Action action, BindingProvider provider) {
            JMenuItem menuItem;
            // The radio test comes first, because a radio action is also a StateAction and would
            // otherwise get a check box.
            if (action instanceof StateAction && ((StateAction) action).isRadio()) {
                JRadioButtonMenuItem radio = new JRadioButtonMenuItem();
                provider.bind(radio);
                menuItem = radio;
            } else if (action instanceof StateAction) {
                JCheckBoxMenuItem check = new JCheckBoxMenuItem();
                provider.bind(check);
                menuItem = check;
            } else {
                menuItem = new JMenuItem();
                provider.bind(menuItem);
            }
            bound(menuItem);
            return menuItem;
        }

        /**
         * The toolbar path uses the registered action regardless of the context. A StateAction
         * becomes a toggle button, and every other action a plain button, dynamic or menu-item
         * providers included.
         */
        public void fill(JToolBar toolBar) {
            Action action = getRegisteredAction();
            if (action == null) {
                return;
            }
            BindingProvider provider = manager.createProvider(action, item.getDisplayProperties());
            AbstractButton button;
            if (action instanceof StateAction) {
                JToggleButton toggle = new JToggleButton();
                provider.bind(toggle);
                button = toggle;
            } else {
                button = new JButton();
                provider.bind(button);
            }
            button.setName(item.getID());
            bound(button);
            toolBar.add(button);
        }
    }

    /**
     * The controller of a group's items.
     */
    private abstract class ItemsController extends AbstractController {
        protected final ItemGroup group;
        protected final List<ItemController> children = new ArrayList<ItemController>();

        ItemsController(ItemGroup group) {
            this.group = group;
        }

        protected void fillItems(JPopupMenu popup) {
            for (Item item : visibleItems(group)) {
                MenuItemController c = createMenuController(item);
                children.add(c);
                c.fill(popup);
                // The OR means one dynamic child makes the whole group dynamic; once true, the
                // flag stays true.
                dynamic |= c.isDynamic();
            }
        }

        /**
         * Releases only the children's components; this controller's own components, such as a
         * submenu, stay bound, which lets a menu refill itself.
         */
        protected void disposeChildren() {
            for (ItemController c : children) {
                c.dispose();
            }
            children.clear();
        }

        @Override
        public void dispose() {
            // The children are disposed first, then this controller's own components.
            disposeChildren();
            super.dispose();
        }
    }

    private class SectionController extends ItemsController {

        SectionController(ItemGroup group) {
            super(group);
        }

        /**
         * The separators bound the section on both sides. Doubled or edge separators are left to
         * removeExtraSeparators on the enclosing popup: a section at the top of a menu, for
         * example, loses its leading one.
         */
        public void fill(JPopupMenu popup) {
            popup.addSeparator();
            fillItems(popup);
            popup.addSeparator();
        }

        /**
         * On a toolbar the section tracks no dynamic children and trims no separators.
         */
        public void fill(JToolBar toolBar) {
            toolBar.addSeparator();
            for (Item item : visibleItems(group)) {
                ToolBarItemController c = createToolBarController(item);
                children.add(c);
                c.fill(toolBar);
            }
            toolBar.addSeparator();
        }
    }

    /**
     * Visibility is read at fill time; hidden items get no controller and no components.
     */
    private static List<Item> visibleItems(ItemGroup group) {
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < group.getItemCount(); i++) {
            if (group.getItem(i).isVisible()) {
                items.add(group.getItem(i));
            }
        }
        return items;
    }

    private class GroupController extends ItemsController implements MenuListener {

        GroupController(ItemGroup group) {
            super(group);
        }

        public void fill(JPopupMenu popup) {
            JMenu menu = new JMenu();
            menu.setName(group.getID());
            // The menu is bound to a NullAction, so its text and icon come only from the group's
            // display properties.
            manager.createProvider(new NullAction(), group.getDisplayProperties()).bind(menu);
            bound(menu);
            fillChildren(menu.getPopupMenu());
            // The rebuild listener is added only when some content is dynamic; static submenus are
            // filled once.
            if (dynamic) {
                menu.addMenuListener(this);
            }
            // An empty submenu is left out, for example when every item is hidden or has no
            // action. A dynamic one is kept, since its content appears when it opens.
            if (menu.getPopupMenu().getComponentCount() > 0 || dynamic) {
                popup.add(menu);
            }
        }

        /**
         * On a toolbar the group becomes a popup button, added even when its menu is empty.
         */
        public void fill(JToolBar toolBar) {
            PopupButton button = new PopupButton();
            manager.createProvider(new NullAction(), group.getDisplayProperties())
                    .bind((AbstractButton) button);
            bound(button);
            fillChildren(button.getPopupMenu());
            toolBar.add(button);
        }

        private void fillChildren(JPopupMenu popup) {
            fillItems(popup);
            removeExtraSeparators(popup);
        }

        /**
         * When the submenu opens, the children's components and bindings are discarded and built
         * again, so dynamic providers show their current actions. The menu keeps its own binding,
         * and pack resizes the popup to the new content.
         */
        public void menuSelected(MenuEvent e) {
            JPopupMenu popup = ((JMenu) e.getSource()).getPopupMenu();
            // Children are disposed before removeAll, in the same order as the top-level
            // controller's clear, so their bindings are released first.
            disposeChildren();
            popup.removeAll();
            fillChildren(popup);
            popup.pack();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }
}
