package beldetia.formats.recognizer;

/**
 * Recognizes Tripos Mol2 files by their "@&lt;TRIPOS&gt;" record types.
 */
public class Mol2Recognizer extends Recognizer {
    public Mol2Recognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	return (head.indexOf("@<TRIPOS>MOLECULE") >= 0) ? "mol2" : null;
    }
}
