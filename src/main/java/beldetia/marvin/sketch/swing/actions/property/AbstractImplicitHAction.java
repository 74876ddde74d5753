/*
 * Radio-style action for one implicit-hydrogen display level that reacts to both the rendering and
 * implicitH properties. propertyChanged first enables the action only when the panel allows
 * implicit hydrogens. It then marks the action selected only if it is enabled and its level equals
 * the panel's current one. Firing writes the level to the panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action which sets the implicit hydrogens rendering level in the Sketcher.
 */
public abstract class AbstractImplicitHAction extends AbstractPropertyAction
        implements StateAction {

    private static final String RENDERING = "rendering";
    private static final String IMPLICIT_H = "implicitH";
    private static final String[] PROPERTIES = {RENDERING, IMPLICIT_H};
    
    private String level;

    public AbstractImplicitHAction(String level) throws CloneNotSupportedException {
        super(PROPERTIES);
        this.level = level;
    }

    public AbstractImplicitHAction(SketchPanel panel, String level) throws CloneNotSupportedException {
        super(panel, PROPERTIES);
        this.level = level;
        propertyChanged();
    }

    private boolean isSelected() {
        return level.equals(getPanel().getImplicitH());
    }

    protected void propertyChanged() {
        // The enabled state is set first because the next line reads it; while the action is
        // disabled, no level appears selected.
        setEnabled(getPanel().isImplicitHEnabled());
        AbstractExtendedAction.setSelected(this, isEnabled() && isSelected());
    }
    
    public boolean isRadio() {
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setImplicitH(level);
    }
}
