package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * A button binding that also keeps the button's selected state that of the action
 * (<code>Action.SELECTED_KEY</code>). After a click has run the action, the button takes the
 * action's state again, so a click the action refuses does not leave the button toggled.
 */
class ToggleButtonBinding extends ButtonBinding {
    private ActionListener clickHandler;

    /**
     * @param face <code>null</code> for the action's own values
     */
    ToggleButtonBinding(AbstractButton button, Action action, ActionProperties face,
            DisplayProperties display, Configurer configurer, ConfigurationContext context) {
        super(button, action, face != null ? face : new ActionAdapter(action), display,
                configurer, context);
        updateSelection();
        clickHandler = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateSelection();
                    }
                });
            }
        };
        button.addActionListener(clickHandler);
    }

    @Override
    protected void reconfigureButton() {
        super.reconfigureButton();
        updateSelection();
    }

    private void updateSelection() {
        if (!isDisposed()) {
            getButton().setSelected(Boolean.TRUE.equals(getAction().getValue(Action.SELECTED_KEY)));
        }
    }

    @Override
    public void release() {
        if (!isDisposed()) {
            getButton().removeActionListener(clickHandler);
        }
        super.release();
    }
}
