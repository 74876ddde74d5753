package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits SMILES, SMARTS and CXSMILES input into records: one record a line, blank lines skipped.
 */
public class SMILESRecordReader extends SingleLineRecordReader {
    public SMILESRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }
}
