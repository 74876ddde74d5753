package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Molecule input: a line reader that knows the format of its contents. When no format is given,
 * the first part of the input is shown to the format recognizers.
 */
public class MolInputStream extends PositionedInputStream {
    /** Bytes preloaded for recognition. */
    private static final int HEAD_SIZE = 8192;

    private String format;

    /**
     * Creates a stream whose format is recognized from its contents.
     */
    public MolInputStream(InputStream is) throws IOException {
	this(is, null, null);
    }

    /**
     * Creates a stream.
     * @param is the input
     * @param fmt the format name, or null (or empty) to recognize it
     * @exception MolFormatException if the format is not given and not recognized
     */
    public MolInputStream(InputStream is, String fmt) throws IOException {
	this(is, fmt, null);
    }

    /**
     * Creates a stream in a given charset.
     * @param encoding the charset, or null to guess it (byte order mark, XML declaration)
     */
    public MolInputStream(InputStream is, String fmt, String encoding) throws IOException {
	super(is, HEAD_SIZE, encoding, HEAD_SIZE);
	if (count - pos >= 3 && buf[pos] == (byte) 0xEF && buf[pos + 1] == (byte) 0xBB
	    && buf[pos + 2] == (byte) 0xBF)
	    skip(3); // the UTF-8 byte order mark
	if (this.encoding == null)
	    setEncoding("UTF-8");
	if (fmt != null && fmt.length() != 0) {
	    format = fmt;
	} else {
	    String head = getHead();
	    format = MFileFormatUtil.guessFormat(head);
	    if (format == null && head.trim().length() != 0)
		throw new MolFormatException("Cannot recognize the format of the input");
	}
    }

    /**
     * Gets the format name: the given one or the recognized one; null for an empty input whose
     * format was not given.
     */
    public String getFormat() {
	return format;
    }

    /**
     * Gets the preloaded start of the input as text.
     */
    private String getHead() {
	int n = count - pos;
	if (n <= 0)
	    return "";
	try {
	    return (encoding != null) ? new String(buf, pos, n, encoding.name())
		: new String(buf, pos, n, "ISO-8859-1");
	} catch (UnsupportedEncodingException ex) {
	    return new String(buf, pos, n);
	}
    }
}
