package beldetia.marvin.uif.util.swing;

import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.Bindings;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * Binds a radio menu item to a state action through the binding framework: the item shows the
 * action's name and selected state (<code>Action.SELECTED_KEY</code>), and a click runs the action
 * once.
 */
public final class ToggleButtonBinding {

    private ToggleButtonBinding() {
    }

    public static void bind(JRadioButtonMenuItem item, Action action) {
        // an item made with the action already runs it; the binding adds it again
        item.removeActionListener(action);
        Binding binding = Bindings.bind(item, action);
        // the binding listens weakly, so the item keeps it
        item.putClientProperty(ToggleButtonBinding.class, binding);
    }
}
