package beldetia.formats.recognizer;

/**
 * Recognizes MDL RDfiles by their "$RDFILE" first line.
 */
public class RDfileRecognizer extends Recognizer {
    public RDfileRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = firstNonBlankLine(head);
	return (s != null && s.startsWith("$RDFILE")) ? "rdf" : null;
    }
}
