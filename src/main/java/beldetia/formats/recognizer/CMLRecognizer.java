package beldetia.formats.recognizer;

/**
 * Recognizes the XML molecule formats: MRV (a cml root holding MDocument elements or MRV
 * attributes) and plain CML.
 */
public class CMLRecognizer extends Recognizer {
    public CMLRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = head.trim();
	if (!s.startsWith("<"))
	    return null;
	if (s.indexOf("<MDocument") >= 0 || s.indexOf("<MChemicalStruct") >= 0)
	    return "mrv";
	if (s.indexOf("<cml") >= 0 || s.indexOf("<molecule") >= 0 || s.indexOf("<reaction") >= 0
	    || s.indexOf(":cml") >= 0)
	    return "cml";
	return null;
    }
}
