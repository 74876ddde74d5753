package beldetia.marvin.uif.builder;

/**
 * A uif configuration that cannot be read: bad XML, a missing mandatory attribute, an unknown
 * element, an action that cannot be made or a path that names no item.
 */
public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
