/*
 * Toggle action for the panel's set-coloring flag. propertyChanged copies isSetColoringEnabled
 * into the action's selected state. actionPerformed reads the flag again and writes its opposite,
 * so every firing flips it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action, which toggles the set coloring property of the 
 * appropriate Sketcher pane.
 * @see SketchPanel#isSetColoringEnabled() 
 * @see SketchPanel#setSetColoringEnabled(boolean)
 */
public class SetColoringEnabledAction extends AbstractPropertyAction 
        implements StateAction {

    private static final String SET_COLORING_ENABLED = "setColoringEnabled";

    /**
     * Creates new instance
     */
    public SetColoringEnabledAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, SET_COLORING_ENABLED);
        // Called after super so the action starts selected exactly when set coloring is already
        // on.
        propertyChanged();
    }

    /**
     * Creates new instance
     */
    public SetColoringEnabledAction() throws CloneNotSupportedException {
        // Leaves the selected state untouched, since propertyChanged is not called without a
        // panel.
        super(SET_COLORING_ENABLED);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isSetColoringEnabled());
    }
    
    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Reads the flag fresh on each firing, so the toggle starts from the panel's actual value.
        getPanel().setSetColoringEnabled(!getPanel().isSetColoringEnabled());
    }
}
