/*
 * Toggle action tied to the panel's lone-pair visibility flag. propertyChanged copies
 * areLonePairsVisible into the selected state. actionPerformed reads the flag again and stores the
 * opposite, so each firing flips it.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action which toggles the "Lone pairs visible" property when executed.
 * @see SketchPanel#areLonePairsVisible()
 * @see SketchPanel#setLonePairsVisible(boolean) 
 */
public class LonePairsVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";
    
    public LonePairsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, LONE_PAIRS_VISIBLE);
        // Runs after super so the action begins selected exactly when lone pairs are already
        // shown.
        propertyChanged();
    }

    public LonePairsVisibleAction() throws CloneNotSupportedException {
        // No panel is given here, so propertyChanged is not called and the selection is not
        // synced.
        super(LONE_PAIRS_VISIBLE);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().areLonePairsVisible());
    }
    
    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setLonePairsVisible(!getPanel().areLonePairsVisible());
    }
}
