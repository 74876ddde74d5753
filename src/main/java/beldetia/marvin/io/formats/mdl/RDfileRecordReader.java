package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits MDL RDfiles into records: each starts with a "$MFMT" (molecule) or "$RFMT" (reaction)
 * line; the "$RDFILE" and "$DATM" header lines are skipped.
 */
public class RDfileRecordReader extends LineRecordReader {
    public RDfileRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    protected boolean isStart(String s) {
	return s.startsWith("$MFMT") || s.startsWith("$RFMT");
    }
}
