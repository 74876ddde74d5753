/*
 * Radio-style action bound to one integer chirality-support value. It shows as selected only while
 * the panel's chiralitySupport equals that value, and firing it writes that value to the panel.
 * Subclasses differ only in the value they pass.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractChiralitySupportAction extends AbstractPropertyAction implements StateAction {

    private final int value;

    public AbstractChiralitySupportAction(SketchPanel panel, int value) throws CloneNotSupportedException {
        super(panel, "chiralitySupport");
        // Assigned before propertyChanged because that comparison reads value; called any earlier,
        // it would compare the panel against the default 0.
        this.value = value;
        propertyChanged();
    }
    
    public AbstractChiralitySupportAction(int value) throws CloneNotSupportedException {
        super("chiralitySupport");
        this.value = value;
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().getChiralitySupport() == value);
    }
    
    public boolean isRadio() {
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setChiralitySupport(value);
    }
}
