package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;

/**
 * Sets what a button shows from an action face, as the context asks.
 */
public interface Configurer {

    void configure(AbstractButton button, ActionProperties properties,
            ConfigurationContext context);
}
