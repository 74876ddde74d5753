/*
 * Keeps a toggle action in step with the panel's bond-length visibility flag and flips that flag
 * when the action is fired. isSelected reads the flag, propertyChanged mirrors it into the
 * selected state, and actionPerformed sets the opposite value.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the bondLengthVisible property of the appropriate
 * Sketcher pane.
 * @see SketchPanel#isBondLengthVisible()
 * @see SketchPanel#setBondLengthVisible(boolean)
 */
public class BondLengthVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    /**
     * Creates new instance
     */
    public BondLengthVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, BOND_LENGTH_VISIBLE);
        // Called after super so the action starts selected exactly when bond lengths are already
        // shown.
        propertyChanged();
    }

    /**
     * Creates new instance
     */
    public BondLengthVisibleAction() throws CloneNotSupportedException {
        // No propertyChanged call here, so the selected state is not taken from any panel.
        super(BOND_LENGTH_VISIBLE);
    }

    private boolean isSelected() {
        return getPanel().isBondLengthVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Negates the current flag, so shown becomes hidden and hidden becomes shown.
        getPanel().setBondLengthVisible(!isSelected());
    }
}
