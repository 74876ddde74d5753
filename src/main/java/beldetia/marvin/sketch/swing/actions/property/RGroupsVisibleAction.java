/*
 * Toggle action tied to the panel's R-group visibility flag. isSelected reads the flag,
 * propertyChanged mirrors it into the selected state, and actionPerformed writes its negation
 * back.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the R-group visibility property of the current 
 * Sketcher pane.
 * @see SketchPanel#isRgroupsVisible()
 * @see SketchPanel#setRgroupsVisible(boolean)
 */
public class RGroupsVisibleAction extends AbstractPropertyAction implements StateAction {
    
    private static final String RGROUPS_VISIBLE = "rgroupsVisible";

    public RGroupsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, RGROUPS_VISIBLE);
        // Called after super so the initial selection matches the current flag.
        propertyChanged();
    }

    public RGroupsVisibleAction() throws CloneNotSupportedException {
        super(RGROUPS_VISIBLE);
    }
    
    private boolean isSelected() {
        return getPanel().isRgroupsVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }
    
    /**
     * Returns false, unlike the chirality, color-scheme and implicit-H actions here, which return
     * true.
     */
    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Negates the current flag on each firing.
        getPanel().setRgroupsVisible(!isSelected());
    }
}
