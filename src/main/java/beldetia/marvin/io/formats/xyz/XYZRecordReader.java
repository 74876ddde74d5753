/*
 * Cuts XYZ input into records by counting lines. It skips blank lines, parses the atom count, then
 * copies that line plus count + 1 more lines (the comment and the atoms) into one newline-joined
 * string. The method returns null at the end of input.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits XYZ files into records: an atom count line, a comment line and one line an atom.
 */
public class XYZRecordReader extends LineRecordReader {
    public XYZRecordReader(InputStream is, String encoding) throws IOException {
	super(is, encoding);
    }

    public String nextRecord() throws IOException {
	String line;
	do {
	    line = readLine();
	    if (line == null)
		return null;
	} while (line.trim().length() == 0);
	int n;
	try {
	    n = Integer.parseInt(line.trim());
	} catch (NumberFormatException ex) {
	    throw new MRecordParseException("XYZ atom count expected, not \"" + line + "\"");
	}
	// The count line stays in the record, because the importer parses it again.
	StringBuffer sb = new StringBuffer(line).append('\n');
	// n + 1 covers the comment line plus n atom lines, so a count of 3 reads 4 more lines.
	for (int i = 0; i < n + 1; ++i) {
	    String s = readLine();
	    if (s == null)
		throw new MRecordParseException("XYZ record ends after " + (i - 1) + " of " + n + " atoms");
	    sb.append(s).append('\n');
	}
	return sb.toString();
    }
}
