package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits one-line formats into records: each line that is not blank is a record.
 */
public class SingleLineRecordReader extends LineRecordReader {
    public SingleLineRecordReader(InputStream is, String encoding) throws IOException {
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
