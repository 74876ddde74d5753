package beldetia.marvin.io;

import java.io.IOException;

/**
 * Thrown when a stream cannot be split into records.
 */
public class MRecordParseException extends IOException {
    public MRecordParseException(String msg) {
	super(msg);
    }
}
