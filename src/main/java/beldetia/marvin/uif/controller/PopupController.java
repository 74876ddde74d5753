package beldetia.marvin.uif.controller;

import javax.swing.JPopupMenu;

/**
 * Shows a group as a popup menu.
 */
public interface PopupController {

    JPopupMenu getPopup();

    /**
     * Releases the popup's bindings.
     */
    void dispose();
}
