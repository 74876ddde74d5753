package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits PDB files into records: a record ends with an "END" line or at the end of the input.
 */
public class PDBRecordReader extends LineRecordReader {
    public PDBRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	StringBuffer sb = new StringBuffer();
	boolean blank = true;
	String line;
	while ((line = readLine()) != null) {
	    if (PDBImport.isEnd(line))
		break;
	    sb.append(line).append('\n');
	    if (line.trim().length() != 0)
		blank = false;
	}
	return blank ? null : sb.toString();
    }
}
