package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when molecule input cannot be read: the format is unknown or the text breaks its rules.
 */
public class MolFormatException extends IOException {
    public MolFormatException(String msg) {
	super(msg);
    }

    public MolFormatException(String msg, Throwable cause) {
	super(msg, cause);
    }
}
