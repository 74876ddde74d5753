package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream over a file that can be positioned anywhere.
 * {@link PositionedInputStream} seeks through it when it wraps one.
 */
public class SeekableInputStream extends InputStream {
    private final RandomAccessFile file;

    public SeekableInputStream(File f) throws IOException {
	file = new RandomAccessFile(f, "r");
    }

    public int read() throws IOException {
	return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
	return file.read(b, off, len);
    }

    public long skip(long n) throws IOException {
	long p = file.getFilePointer();
	long q = Math.min(file.length(), p + Math.max(0, n));
	file.seek(q);
	return q - p;
    }

    public int available() throws IOException {
	return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    /** Moves to a byte offset from the start of the file. */
    public void seek(long pos) throws IOException {
	file.seek(pos);
    }

    /** Gets the length of the file in bytes. */
    public long length() throws IOException {
	return file.length();
    }

    public void close() throws IOException {
	file.close();
    }
}
