package beldetia.formats.recognizer;

/**
 * Recognizes InChI text by its "InChI=" prefix.
 */
public class InchiRecognizer extends Recognizer {
    public InchiRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = firstNonBlankLine(head);
	return (s != null && s.trim().startsWith("InChI=")) ? "inchi" : null;
    }
}
