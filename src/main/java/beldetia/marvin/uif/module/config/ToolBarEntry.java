package beldetia.marvin.uif.module.config;

import beldetia.marvin.uif.model.ToolBarGroup;

/**
 * Configuration entry of a toolbar.
 */
public class ToolBarEntry {
    private final ToolBarGroup toolBar;

    public ToolBarEntry(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }

    public ToolBarGroup getToolBar() {
        return toolBar;
    }
}
