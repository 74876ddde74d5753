package beldetia.formats.recognizer;

/**
 * Recognizes peptide sequences: three-letter codes ("Ala-Gly", "AlaGly"), or one-letter codes of
 * which at least one is no SMILES atom symbol ("ACDEG").
 */
public class PeptideRecognizer extends Recognizer {
    public PeptideRecognizer(String options) {
	super(options);
    }

    public String recognize(String head) {
	String s = firstNonBlankLine(head);
	if (s == null)
	    return null;
	s = s.trim();
	if (s.matches("([A-Z][a-z]{2})(-?[A-Z][a-z]{2})*")
	    && s.replace("-", "").replaceAll("(Ala|Arg|Asn|Asp|Cys|Glu|Gln|Gly|His|Ile|Leu|Lys|Met|Phe|Pro|Ser|Thr|Trp|Tyr|Val)", "").length() == 0)
	    return "peptide";
	if (s.matches("[ARNDCEQGHILKMFPSTWYV]+") && s.matches(".*[ARDEQGHLKMTWYV].*"))
	    return "peptide";
	return null;
    }
}
