/*
 * Fixes the chirality-support value at 1, so this action is selected only while the panel reports
 * 1, and firing it sets 1.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

public class ChiralitySupportSelectedAction extends AbstractChiralitySupportAction {

    public ChiralitySupportSelectedAction() throws CloneNotSupportedException {
        super(1);
    }

    public ChiralitySupportSelectedAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, 1);
    }
}
