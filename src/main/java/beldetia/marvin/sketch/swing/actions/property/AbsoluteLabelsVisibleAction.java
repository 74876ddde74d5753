/*
 * Keeps a toggle action in step with the panel's absolute-label visibility flag and flips that
 * flag when the action is fired. isSelected reads the flag, propertyChanged copies it into the
 * action's selected state, and actionPerformed writes the opposite value back to the panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the absLabelVisible property of the appropriate
 * Sketcher pane.
 * @see SketchPanel#isAbsLabelVisible()
 * @see SketchPanel#setAbsLabelVisible(boolean)
 */
public class AbsoluteLabelsVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String ABS_LABEL_VISIBLE = "absLabelVisible";

    /**
     * Creates new instance
     */
    public AbsoluteLabelsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, ABS_LABEL_VISIBLE);
        // Runs after super has received the panel, so the action starts out selected exactly when
        // absolute labels are already visible.
        propertyChanged();
    }

    /**
     * Creates new instance
     */
    public AbsoluteLabelsVisibleAction() throws CloneNotSupportedException {
        // Does not call propertyChanged, so the selected state is not derived from any panel here.
        super(ABS_LABEL_VISIBLE);
    }

    private boolean isSelected() {
        return getPanel().isAbsLabelVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Each firing inverts the current flag, so visible becomes hidden and hidden becomes
        // visible.
        getPanel().setAbsLabelVisible(!isSelected());
    }
}
