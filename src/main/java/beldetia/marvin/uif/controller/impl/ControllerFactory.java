package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.controller.MenuBarController;
import beldetia.marvin.uif.controller.PopupController;
import beldetia.marvin.uif.controller.ToolBarController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

/**
 * Makes the controllers that show groups with the actions of a registry. Each controller has its
 * own binding manager, with the action faces "menu", "popup" or "toolbar".
 */
public final class ControllerFactory {
    public static final String MENU_FACE = "menu";
    public static final String POPUP_FACE = "popup";
    public static final String TOOLBAR_FACE = "toolbar";

    private ControllerFactory() {
    }

    public static MenuBarController createMenuBarController(ItemGroup group,
            ActionRegistry registry) {
        BindingManager manager = new BindingManager(registry, MENU_FACE);
        return new MenuBarControllerImpl(group, manager,
                new ItemControllerFactory(registry, manager, null));
    }

    /**
     * @param context the place the popup is shown for; a popup with a context shows the actions'
     *        instances for it and is disposed when it closes
     */
    public static PopupController createPopupController(ItemGroup group,
            ActionRegistry registry, Context context) {
        BindingManager manager = new BindingManager(registry, POPUP_FACE);
        return new PopupControllerImpl(group, manager,
                new ItemControllerFactory(registry, manager, context), context != null);
    }

    public static ToolBarController createToolBarController(ToolBarGroup group,
            ActionRegistry registry) {
        BindingManager manager = new BindingManager(registry, TOOLBAR_FACE);
        return new ToolBarControllerImpl(group, manager,
                new ItemControllerFactory(registry, manager, null));
    }
}
