package beldetia.marvin.uif.controller.support;

import javax.swing.JPopupMenu;

/**
 * An item controller for menus and popups.
 */
public interface MenuItemController extends ItemController {

    void fill(JPopupMenu popup);
}
