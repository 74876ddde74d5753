/*
 * Mirrors the panel's EZ label visibility in a toggle action. isSelected reads the flag,
 * propertyChanged copies it into the selected state, and actionPerformed stores its negation.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the EZ label visibility property of the current 
 * Sketcher pane.
 * @see SketchPanel#isEzVisible()
 * @see SketchPanel#setEzVisible(boolean)
 */
public class EZLabelsVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String EZ_VISIBLE = "ezVisible";
    
    public EZLabelsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, EZ_VISIBLE);
        // Syncs the initial selected state once super has received the panel.
        propertyChanged();
    }

    public EZLabelsVisibleAction() throws CloneNotSupportedException {
        // Does not call propertyChanged, so the selected state is not derived from any panel here.
        super(EZ_VISIBLE);
    }

    private boolean isSelected() {
        return getPanel().isEzVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Each firing flips the flag relative to its current value.
        getPanel().setEzVisible(!isSelected());
    }
}
