package beldetia.marvin.uif.builder.handler;

/**
 * An element that cannot be read or an object that cannot be written; the cause tells why.
 */
public class MarshalException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarshalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
