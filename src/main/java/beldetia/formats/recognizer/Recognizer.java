package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Tells from the first part of an input which format it is in. The registry
 * ({@link beldetia.formats.MFileFormat#createRecognizer}) creates a recognizer by its class name
 * through a public constructor taking an option string.
 */
public abstract class Recognizer {
    /** Options given at creation, possibly null. */
    protected String options;

    public Recognizer(String options) {
	this.options = options;
    }

    /**
     * Recognizes a format.
     * @param head the first part of the input (at least its first few kilobytes)
     * @return the name of the recognized format, or null if it is not one of this recognizer's
     */
    public abstract String recognize(String head);

    /**
     * Splits text into lines at LF, CR or CRLF.
     */
    protected static String[] lines(String head) {
	return head.split("\r\n|\r|\n", -1);
    }

    /**
     * Gets the first line that is not blank, or null.
     */
    protected static String firstNonBlankLine(String head) {
	StringTokenizer st = new StringTokenizer(head, "\r\n");
	while (st.hasMoreTokens()) {
	    String s = st.nextToken();
	    if (s.trim().length() != 0)
		return s;
	}
	return null;
    }
}
