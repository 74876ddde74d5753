package beldetia.marvin.uif.controller;

import javax.swing.JMenuBar;

/**
 * Shows the menus of a group as a menu bar.
 */
public interface MenuBarController {

    JMenuBar getMenuBar();

    void dispose();
}
