package beldetia.marvin.uif.builder.handler;

import java.util.ResourceBundle;

/**
 * What handlers share while reading: the bundle that names items without a name attribute.
 */
public class UnmarshallingContext {
    private final ResourceBundle bundle;

    /**
     * @param bundle may be <code>null</code>
     */
    public UnmarshallingContext(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }
}
