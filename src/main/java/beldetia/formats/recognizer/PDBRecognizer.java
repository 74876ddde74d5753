package beldetia.formats.recognizer;

/**
 * Recognizes PDB files: a line starting with one of the PDB record names that a file opens
 * with, followed by blanks or data in the fixed columns.
 */
public class PDBRecognizer extends Recognizer {
    private static final String[] RECORDS = {
	"HEADER", "TITLE ", "COMPND", "SOURCE", "REMARK", "CRYST1", "ATOM  ", "HETATM", "MODEL ",
	"SEQRES", "HELIX ", "SHEET ", "KEYWDS", "EXPDTA", "AUTHOR"};

    public PDBRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = firstNonBlankLine(head);
	if (s == null)
	    return null;
	for (int i = 0; i < RECORDS.length; ++i) {
	    String r = RECORDS[i].trim();
	    if (s.startsWith(r) && (s.length() == r.length() || s.length() > 6 && s.charAt(r.length()) == ' '))
		return "pdb";
	}
	return null;
    }
}
