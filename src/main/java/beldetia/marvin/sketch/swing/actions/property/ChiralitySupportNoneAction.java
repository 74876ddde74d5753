/*
 * Fixes the chirality-support value at 0, so this action is selected only while the panel reports
 * 0, and firing it sets 0.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

public class ChiralitySupportNoneAction extends AbstractChiralitySupportAction {

    public ChiralitySupportNoneAction() throws CloneNotSupportedException {
        super(0);
    }

    public ChiralitySupportNoneAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, 0);
    }
}
