/*
 * Radio action that sets the sketch panel's rendering to its own mode string when performed. It
 * shows itself as selected while the panel's rendering equals that string.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Radio action choosing the rendering style (wireframe, sticks, ballstick, spacefill).
 */
public abstract class AbstractRenderModeAction extends AbstractPropertyAction implements StateAction {
    private static final long serialVersionUID = 1L;

    /**
     * Compared with equals, so it must not be null. Each instance stands for one mode.
     */
    private final String mode;

    public AbstractRenderModeAction(String mode) {
        super("rendering");
        this.mode = mode;
    }

    public AbstractRenderModeAction(SketchPanel panel, String mode) {
        super(panel, "rendering");
        this.mode = mode;
        // Syncs the selected state with the panel at once. The constructor without a panel leaves
        // the state unset.
        propertyChanged();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, mode.equals(getPanel().getRendering()));
    }

    public boolean isRadio() {
        return true;
    }

    /**
     * Only sets the panel's rendering; this action's selected state changes only when
     * propertyChanged runs.
     */
    public void actionPerformed(ActionEvent e) {
        getPanel().setRendering(mode);
    }
}
