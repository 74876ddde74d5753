/*
 * Fixes the chirality-support value at 2, so this action is selected only while the panel reports
 * 2, and firing it sets 2.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;

public class ChiralitySupportAllAction extends AbstractChiralitySupportAction {

    public ChiralitySupportAllAction() throws CloneNotSupportedException {
        super(2);
    }

    public ChiralitySupportAllAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, 2);
    }
}
