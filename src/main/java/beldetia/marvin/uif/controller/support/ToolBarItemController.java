package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * An item controller for toolbars.
 */
public interface ToolBarItemController extends ItemController {

    void fill(JToolBar toolBar);
}
