package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An object made by class name (no-argument constructor) and then given its panel.
 */
public interface SketchPanelAware {

    void setSketchPanel(SketchPanel panel);
}
