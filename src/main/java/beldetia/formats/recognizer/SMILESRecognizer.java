package beldetia.formats.recognizer;

/**
 * Recognizes SMILES, SMARTS and CXSMILES lines: the first token of the first line uses only
 * SMILES characters and holds an atom; a "|...|" token after it marks CXSMILES extensions.
 */
public class SMILESRecognizer extends Recognizer {
    private static final String SMILES_CHARS = "[]()=#$:/\\.%@+-*~&!,;>";

    public SMILESRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = firstNonBlankLine(head);
	if (s == null)
	    return null;
	s = s.trim();
	int sp = 0;
	while (sp < s.length() && !Character.isWhitespace(s.charAt(sp)))
	    ++sp;
	String tok = s.substring(0, sp);
	boolean atom = false;
	boolean query = false;
	for (int i = 0; i < tok.length(); ++i) {
	    char c = tok.charAt(i);
	    if (Character.isLetter(c) && c < 128)
		atom = true;
	    else if (c == '*')
		atom = true;
	    else if (!(c >= '0' && c <= '9') && SMILES_CHARS.indexOf(c) < 0)
		return null;
	    if ("~&!,;".indexOf(c) >= 0)
		query = true;
	    if (c == '#' && i > 0 && tok.charAt(i - 1) == '[')
		query = atom = true; // atomic number primitive, e.g. [#6]
	}
	if (!atom)
	    return null;
	boolean cx = s.substring(sp).trim().startsWith("|");
	if (query)
	    return cx ? "cxsmarts" : "smarts";
	return cx ? "cxsmiles" : "smiles";
    }
}
