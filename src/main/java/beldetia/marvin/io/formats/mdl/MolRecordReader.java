package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits MDL molfiles, SDfiles and rxnfiles into records: a record ends with a "$$$$" line or
 * at the end of the input.
 */
public class MolRecordReader extends LineRecordReader {
    public MolRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	StringBuffer sb = new StringBuffer();
	boolean blank = true;
	String line;
	while ((line = readLine()) != null) {
	    if (line.startsWith("$$$$"))
		break;
	    sb.append(line).append('\n');
	    if (line.trim().length() != 0)
		blank = false;
	}
	return blank ? null : sb.toString();
    }
}
