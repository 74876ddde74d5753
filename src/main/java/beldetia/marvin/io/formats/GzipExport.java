/*
 * Wraps another export module and gzip-compresses everything it produces. open creates the inner
 * module from the part of the specification after the first colon; the inner header, each record
 * from convert and the trailer from close all go through one GZIPOutputStream that writes into a
 * shared byte buffer. After each piece the stream is sync-flushed (finished at close), and the
 * buffered compressed bytes are returned and cleared. Joining the byte arrays from open, every
 * convert and close, in that order, gives one gzip stream. convert and close need open to have run
 * first.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes another format gzip-compressed: "gzip:sdf", "gzip:smiles:u" (default: sdf). The
 * compressed bytes of each record are given as they come.
 */
public class GzipExport extends MolExportModule {
    private MolExportModule inner;
    private ByteArrayOutputStream bytes;
    private GZIPOutputStream gz;

    public boolean isCleanable() {
	return inner == null || inner.isCleanable();
    }

    public Object open(String spec) throws MolExportException {
	int p = spec.indexOf(':');
	// "gzip:smiles:u" gives "smiles:u"; "gzip" or "gzip:" gives "sdf".
	String innerSpec = (p >= 0 && p < spec.length() - 1) ? spec.substring(p + 1) : "sdf";
	format = "gzip";
	inner = MFileFormatUtil.createExportModule(innerSpec);
	// A nested gzip module is refused as well as an unknown format.
	if (inner == null || inner instanceof GzipExport)
	    throw new MolExportException("Cannot compress \"" + innerSpec + "\" format");
	// The inner module picks the charset from the one this module was given, and strings are then
	// encoded in the inner module's choice.
	String s = inner.setEncoding(innerSpec, encoding);
	encoding = inner.getEncoding();
	bytes = new ByteArrayOutputStream();
	try {
	    // With sync flush on, flush() pushes out all compressed data so far, so each record's
	    // bytes can be returned at once.
	    gz = new GZIPOutputStream(bytes, true);
	} catch (IOException ex) {
	    throw new MolExportException(ex.getMessage(), ex);
	}
	return write(inner.open(s), false);
    }

    public Object convert(Molecule mol) throws MolExportException {
	return write(inner.convert(mol), false);
    }

    public Object close() throws MolExportException {
	try {
	    return write(inner.close(), true);
	} finally {
	    try {
		gz.close();
	    } catch (IOException ex) {
	    }
	}
    }

    /**
     * Compresses a piece of the inner format's output.
     * @return the compressed bytes ready so far
     */
    private byte[] write(Object o, boolean finish) throws MolExportException {
	try {
	    if (o instanceof String) {
		String s = (String) o;
		if (!s.endsWith("\n"))
		    s += "\n";
		gz.write(s.getBytes(encoding));
	    } else if (o instanceof byte[]) {
		gz.write((byte[]) o);
	    }
	    if (finish)
		gz.finish();
	    else
		gz.flush();
	} catch (IOException ex) {
	    throw new MolExportException(ex.getMessage(), ex);
	}
	// The buffer is reset so that each call returns only the bytes produced since the previous
	// call.
	byte[] b = bytes.toByteArray();
	bytes.reset();
	return b;
    }
}
