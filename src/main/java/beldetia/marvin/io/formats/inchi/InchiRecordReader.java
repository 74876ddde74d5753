package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.formats.LineRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits InChI input into records: an <code>InChI=</code> line with the
 * <code>AuxInfo=</code> line that may follow it. Other lines are skipped.
 */
public class InchiRecordReader extends LineRecordReader {

    public InchiRecordReader(InputStream is, String encoding) throws IOException {
        super(is, encoding);
    }

    public String nextRecord() throws IOException {
        String line;
        do {
            line = readLine();
        } while (line != null && !line.trim().startsWith("InChI="));
        if (line == null) {
            return null;
        }
        String rec = line.trim() + "\n";
        String next = readLine();
        if (next != null && next.trim().startsWith("AuxInfo=")) {
            rec += next.trim() + "\n";
        } else if (next != null) {
            in.putBackLine();
        }
        return rec;
    }

    public String getHeader() {
        return null;
    }
}
