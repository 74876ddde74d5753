package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes XYZ files: an atom count line, a comment line, then atom lines of a symbol and
 * three numbers.
 */
public class XYZRecognizer extends Recognizer {
    public XYZRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String[] ls = lines(head.trim());
	if (ls.length < 3 || !ls[0].trim().matches("[0-9]+"))
	    return null;
	StringTokenizer st = new StringTokenizer(ls[2]);
	if (st.countTokens() < 4 || !st.nextToken().matches("[A-Za-z]{1,3}|[0-9]{1,3}"))
	    return null;
	try {
	    for (int i = 0; i < 3; ++i)
		Double.parseDouble(st.nextToken());
	} catch (NumberFormatException ex) {
	    return null;
	}
	return "xyz";
    }
}
