package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the record readers of line formats: reads the lines of the stream, which is used as it
 * is when it already reads lines ({@link PositionedInputStream}).
 */
public abstract class LineRecordReader implements MRecordReader {
    protected final PositionedInputStream in;

    protected LineRecordReader(InputStream is, String encoding) throws IOException {
	in = (is instanceof PositionedInputStream) ? (PositionedInputStream) is
	    : new PositionedInputStream(is, encoding);
    }

    protected String readLine() throws IOException {
	return in.readLine();
    }

    /** Tells whether a line starts a record (see {@link #nextRecord}). */
    protected boolean isStart(String line) {
	return false;
    }

    /**
     * Reads a record that runs from a start line (lines before it are skipped) up to the next
     * start line or the end of the input.
     */
    public String nextRecord() throws IOException {
	String line;
	do {
	    line = readLine();
	    if (line == null)
		return null;
	} while (!isStart(line));
	StringBuffer sb = new StringBuffer(line).append('\n');
	while ((line = readLine()) != null) {
	    if (isStart(line)) {
		in.putBackLine();
		break;
	    }
	    sb.append(line).append('\n');
	}
	return sb.toString();
    }
}
