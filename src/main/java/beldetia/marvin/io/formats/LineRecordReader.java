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
}
