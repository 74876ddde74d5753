package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Splits gzip-compressed input into records: the uncompressed text is recognized and split by
 * the record reader of its own format.
 */
public class GzipRecordReader implements MRecordReader {
    private final MRecordReader reader;
    private final MolInputStream inner;
    private boolean whole;

    public GzipRecordReader(InputStream is, String encoding) throws IOException {
	inner = new MolInputStream(new GZIPInputStream(is));
	MFileFormat ff = MFileFormatUtil.getFormat(inner.getFormat(), MFileFormat.F_IMPORT);
	if (inner.getFormat() != null && ff == null)
	    throw new MolFormatException("Cannot import \"" + inner.getFormat() + "\" format");
	reader = (ff != null) ? ff.createRecordReader(inner, encoding) : null;
    }

    public String nextRecord() throws IOException {
	if (reader != null)
	    return reader.nextRecord();
	if (whole || inner.getFormat() == null)
	    return null;
	// a format without a record reader is one record
	whole = true;
	StringBuffer sb = new StringBuffer();
	String s;
	while ((s = inner.readLine()) != null)
	    sb.append(s).append('\n');
	return sb.toString();
    }
}
