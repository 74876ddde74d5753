package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits Tripos Mol2 files into records: each starts with a "@<TRIPOS>MOLECULE" line.
 */
public class Mol2RecordReader extends LineRecordReader {
    static final String MOLECULE = "@<TRIPOS>MOLECULE";

    public Mol2RecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	String line;
	do {
	    line = readLine();
	    if (line == null)
		return null;
	} while (!line.trim().startsWith(MOLECULE));
	StringBuffer sb = new StringBuffer(line).append('\n');
	while ((line = readLine()) != null) {
	    if (line.trim().startsWith(MOLECULE)) {
		in.putBackLine();
		break;
	    }
	    sb.append(line).append('\n');
	}
	return sb.toString();
    }
}
