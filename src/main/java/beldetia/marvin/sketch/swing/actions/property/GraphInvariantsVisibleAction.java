package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the graph invariant visibility property of the
 * appropriate Sketcher pane.
 * @see SketchPanel#isGrinvVisible() 
 * @see SketchPanel#setGrinvVisible(boolean)
 */
public class GraphInvariantsVisibleAction extends AbstractPropertyAction 
implements StateAction {

    /**
     * Property name handed to the base class; propertyChanged mirrors the panel's graph invariant
     * visibility into the check state.
     */
    private static final String GRINV_VISIBLE = "grinvVisible";

    /**
     * There is no panel here, so the check state is not synced until propertyChanged runs.
     */
    public GraphInvariantsVisibleAction() throws CloneNotSupportedException {
        super(GRINV_VISIBLE);
    }


    /**
     * Creates new instance
     * @param panel panel whose property is changed by this action
     */
    public GraphInvariantsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, GRINV_VISIBLE);
        propertyChanged();
    }

    private boolean isSelected() {
        return getPanel().isGrinvVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public boolean isRadio() {
        return false;
    }

    /**
     * Inverts the panel's current value, so it stays right if the property was changed elsewhere.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setGrinvVisible(!isSelected());
    }
}
