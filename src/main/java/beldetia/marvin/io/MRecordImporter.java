package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads molecules record by record: the format's record reader splits the stream, and a fresh
 * import module parses each record, so that a broken record does not spoil the ones after it.
 * A format without a record reader is parsed by one import module straight from the stream.
 */
public class MRecordImporter {
    private final MolInputStream is;
    private final String format;
    private final String options;
    private MFileFormat fileFormat;
    private MRecordReader reader;
    private MolImportModule module;

    /**
     * Creates an importer.
     * @param is the input, with its format given or recognized
     * @param opts import options, or null
     * @exception MolFormatException if the format cannot be imported
     */
    public MRecordImporter(MolInputStream is, String opts) throws IOException {
	this.is = is;
	this.format = is.getFormat();
	this.options = opts;
	if (format == null)
	    return; // empty input
	fileFormat = MFileFormatUtil.getFormat(format, MFileFormat.F_IMPORT);
	if (fileFormat == null)
	    throw new MolFormatException("Cannot import \"" + format + "\" format");
	Encoding enc = is.getEncoding();
	reader = fileFormat.createRecordReader(is, enc != null ? enc.name() : null);
	if (reader == null) {
	    module = createModule();
	    module.initMolImport(is);
	}
    }

    private MolImportModule createModule() throws MolFormatException {
	MolImportModule m = fileFormat.createImportModule();
	if (m == null)
	    throw new MolFormatException("Cannot import \"" + format + "\" format");
	m.setOptions(options);
	return m;
    }

    /**
     * Gets the format of the input, or null for an empty input.
     */
    public String getFormat() {
	return format;
    }

    /**
     * Creates an empty molecule to pass to {@link #readMol}.
     */
    public Molecule createMol() {
	return (module != null) ? module.createMol() : new Molecule();
    }

    /**
     * Reads the next molecule.
     * @param mol an empty molecule to fill; a record of another kind (e.g. a reaction) is read
     *        into a new object of its own kind instead
     * @return the molecule read, or null at the end of the input
     * @exception MRecordParseException if the input cannot be split into records
     * @exception MolFormatException if the record breaks the format's rules
     */
    public Molecule readMol(Molecule mol)
	throws MRecordParseException, MolFormatException, IOException {
	if (format == null)
	    return null;
	MolImportModule m = module;
	if (reader != null) {
	    String rec = reader.nextRecord();
	    if (rec == null)
		return null;
	    m = createModule();
	    m.initMolImport(new MolInputStream(
		new ByteArrayInputStream(rec.getBytes("UTF-8")), format, "UTF-8"));
	}
	Molecule res = m.createMol();
	if (mol != null && res.getClass() == mol.getClass())
	    res = mol;
	try {
	    if (!m.readMol(res))
		return null;
	} catch (RuntimeException ex) {
	    throw new MolFormatException("Cannot read " + format + " record: " + ex, ex);
	}
	res.setInputFormat(format);
	return res;
    }

    /**
     * Closes the input.
     */
    public void close() throws IOException {
	is.close();
    }
}
