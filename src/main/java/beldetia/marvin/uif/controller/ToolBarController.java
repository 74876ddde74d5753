package beldetia.marvin.uif.controller;

import javax.swing.JToolBar;

/**
 * Shows a toolbar group as a toolbar.
 */
public interface ToolBarController {

    JToolBar getToolBar();

    /**
     * @return the button style: 0 text only, 1 icons only, else both
     */
    int getToolBarMode();

    void setToolBarMode(int mode);

    boolean getUseLargeIcons();

    void setUseLargeIcons(boolean useLargeIcons);

    void dispose();
}
