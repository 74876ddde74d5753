package beldetia.marvin.uif.util.swing;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Makes popup menus and menu bars.
 */
public class MenuFactory {

    public JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }
}
