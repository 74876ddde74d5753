package beldetia.marvin.plugin;

/**
 * A calculation that cannot be set up or run.
 */
public class PluginException extends Exception {

    public PluginException(String msg) {
        super(msg);
    }

    public PluginException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * @return the exception this one wraps, or this one if it wraps none
     */
    public Throwable getException() {
        return (getCause() != null) ? getCause() : this;
    }
}
