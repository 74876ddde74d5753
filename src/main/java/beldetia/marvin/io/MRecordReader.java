package beldetia.marvin.io;

import java.io.IOException;

/**
 * Splits a stream into the texts of its records (one molecule or reaction each). Each record is
 * complete in itself (an XML record repeats its document's header). Implementations have a
 * public (InputStream, String encoding) constructor; the stream they get is a
 * {@link beldetia.formats.MolInputStream}.
 */
public interface MRecordReader {
    /**
     * Reads the text of the next record.
     * @return the record, or null at the end of the input
     * @exception MRecordParseException if the stream cannot be split
     */
    String nextRecord() throws IOException;
}
