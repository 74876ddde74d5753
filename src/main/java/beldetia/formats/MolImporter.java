package beldetia.formats;

import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads molecules from a file, a stream or a string, in any importable format; the format is
 * recognized from the contents unless it is given. Gzip-compressed files and streams are read
 * uncompressed.
 * <pre>
 *     MolImporter mi = new MolImporter("in.sdf");
 *     Molecule mol;
 *     while ((mol = mi.read()) != null) {
 *         ...
 *     }
 *     mi.close();
 * </pre>
 * @see MolExporter
 */
public class MolImporter {
    private final MRecordImporter importer;

    /**
     * Opens a file. A format may follow the name after a colon, e.g. "in.txt:smiles".
     */
    public MolImporter(String filename) throws IOException {
	String[] fo = MFileFormatUtil.splitFileAndOptions(filename);
	String[] ss = MFileFormatUtil.splitFormatAndOptions(fo[1]);
	FileInputStream fis = new FileInputStream(fo[0]);
	boolean ok = false;
	try {
	    importer = new MRecordImporter(new MolInputStream(gunzip(fis), ss[0]), ss[1]);
	    ok = true;
	} finally {
	    if (!ok)
		fis.close();
	}
    }

    /**
     * Reads a stream whose format is recognized from its contents.
     */
    public MolImporter(InputStream is) throws IOException {
	this(is instanceof MolInputStream ? (MolInputStream) is : new MolInputStream(gunzip(is)), null);
    }

    /**
     * Gives the uncompressed contents of gzip-compressed input, and other input as it is.
     */
    private static InputStream gunzip(InputStream is) throws IOException {
	BufferedInputStream bis = new BufferedInputStream(is);
	bis.mark(2);
	int b0 = bis.read(), b1 = bis.read();
	bis.reset();
	return (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(bis) : bis;
    }

    public MolImporter(MolInputStream is) throws IOException {
	this(is, null);
    }

    /**
     * Reads a stream with import options.
     * @param opts the options of the format's import module, or null
     */
    public MolImporter(MolInputStream is, String opts) throws IOException {
	importer = new MRecordImporter(is, opts);
    }

    /**
     * Gets the format of the input, or null for an empty input.
     */
    public String getFormat() {
	return importer.getFormat();
    }

    /**
     * Reads the next molecule.
     * @return the molecule, or null at the end of the input
     * @exception MolFormatException if the record cannot be read; the next call goes on with
     *            the next record
     */
    public Molecule read() throws IOException {
	return importer.readMol(importer.createMol());
    }

    public void close() throws IOException {
	importer.close();
    }

    /**
     * Reads the first molecule of a string, recognizing its format.
     * @exception MolFormatException if the string holds no readable molecule
     */
    public static Molecule importMol(String s) throws MolFormatException {
	return importMol(s, null);
    }

    /**
     * Reads the first molecule of a string.
     * @param fmt the format, optionally with options ("smiles", "mol:V3"...), or null to recognize
     * @exception MolFormatException if the string holds no readable molecule
     */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
	try {
	    String[] ss = MFileFormatUtil.splitFormatAndOptions(fmt);
	    MolInputStream is = new MolInputStream(
		new ByteArrayInputStream(s.getBytes("UTF-8")), ss[0], "UTF-8");
	    Molecule m = new MRecordImporter(is, ss[1]).readMol(null);
	    if (m == null)
		throw new MolFormatException("No molecule in the input");
	    return m;
	} catch (MolFormatException ex) {
	    throw ex;
	} catch (IOException ex) {
	    throw new MolFormatException(ex.getMessage(), ex);
	}
    }
}
