package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits SMILES, SMARTS and CXSMILES input into records: one record a line, blank lines skipped.
 */
public class SMILESRecordReader extends LineRecordReader {
    public SMILESRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	String line;
	while ((line = readLine()) != null) {
	    if (line.trim().length() != 0)
		return line;
	}
	return null;
    }
}
