/*
 * Check-style action mirroring the panel's atom-symbol visibility: propertyChanged copies the flag
 * into the selected state, and actionPerformed writes the negated flag back. The panel constructor
 * syncs the state at once, while the no-argument one leaves it unset.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action which toggles the atom symbols visibility property.
 * @see SketchPanel#setAtomSymbolsVisible(boolean) 
 */
public class ActionSymbolsVisibleAction extends AbstractPropertyAction implements StateAction {

    private static final String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";

    public ActionSymbolsVisibleAction() throws CloneNotSupportedException {
        super(ATOM_SYMBOLS_VISIBLE);
    }

    public ActionSymbolsVisibleAction(SketchPanel panel) throws CloneNotSupportedException {
        super(panel, ATOM_SYMBOLS_VISIBLE);
        propertyChanged();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomSymbolsVisible());
    }

    public boolean isRadio() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
        // Reads the flag fresh on each firing, so the toggle starts from the panel's actual value
        // even if that value was changed elsewhere.
        getPanel().setAtomSymbolsVisible(!getPanel().isAtomSymbolsVisible());
    }
}
