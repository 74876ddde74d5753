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

    protected boolean isStart(String line) {
	return line.trim().startsWith(MOLECULE);
    }
}
