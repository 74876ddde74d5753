package beldetia.formats.recognizer;

/**
 * Recognizes MDL molfiles, SDfiles, rxnfiles and Rgfiles ("$MDL" first line). A molfile is told
 * by its counts line (the fourth line) or a V3000 block; it is an SDfile when a record separator or
 * a data field follows, or when the first record does not end within the head.
 */
public class MDLRecognizer extends Recognizer {
    public MDLRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String[] ls = lines(head);
	if (ls.length > 0 && ls[0].startsWith("$RXN"))
	    return "rxn";
	if (ls.length > 0 && ls[0].startsWith("$MDL"))
	    return "rgf";
	if (ls.length < 4 || !isCountsLine(ls[3]))
	    return null;
	boolean end = false;
	for (int i = 4; i < ls.length; ++i) {
	    if (ls[i].startsWith("$$$$") || ls[i].startsWith(">") && ls[i].indexOf('<') > 0)
		return "sdf";
	    end |= ls[i].startsWith("M  END");
	}
	return end ? "mol" : "sdf";
    }

    /**
     * A counts line starts with the atom and bond counts in two 3-character fields, or names the
     * V2000 or V3000 version.
     */
    static boolean isCountsLine(String s) {
	if (s.indexOf("V2000") >= 0 || s.indexOf("V3000") >= 0)
	    return true;
	if (s.length() < 6)
	    return false;
	for (int i = 0; i < 6; ++i) {
	    char c = s.charAt(i);
	    if (c != ' ' && (c < '0' || c > '9'))
		return false;
	}
	return s.substring(0, 3).trim().length() > 0 && s.substring(3, 6).trim().length() > 0;
    }
}
