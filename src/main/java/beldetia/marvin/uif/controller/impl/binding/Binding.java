package beldetia.marvin.uif.controller.impl.binding;

/**
 * Keeps a component in step with what it shows, until released.
 */
public interface Binding {

    /**
     * Detaches the binding from the component and its sources.
     */
    void release();

    void setContext(ConfigurationContext context);
}
