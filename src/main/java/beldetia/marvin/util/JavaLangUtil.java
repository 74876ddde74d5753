package beldetia.marvin.util;

/**
 * Helpers for exception chaining.
 */
public class JavaLangUtil {

    /** Wraps a checked exception into an unchecked one, keeping it as the cause. */
    public static RuntimeException newRuntimeException(Throwable t) {
        if (t instanceof RuntimeException)
            return (RuntimeException)t;
        return new RuntimeException(t);
    }

    /** Sets the cause of t unless it already has one or cannot take it. */
    public static void setCauseIfPossible(Throwable t, Throwable cause) {
        try {
            t.initCause(cause);
        } catch (IllegalStateException e) {
        } catch (IllegalArgumentException e) {
        }
    }
}
