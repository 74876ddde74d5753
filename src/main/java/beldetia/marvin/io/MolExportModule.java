package beldetia.marvin.io;

import beldetia.struc.Molecule;

import java.util.List;

/**
 * Base of the export modules: one module writes molecules in one format. The registry
 * ({@link beldetia.formats.MFileFormat}) creates it by its class name through the no-argument
 * constructor. {@link #open} returns the header, {@link #convert} one record for each molecule and
 * {@link #close} the trailer; each is a String, a byte array or null.
 */
public abstract class MolExportModule {
    /** Charset of the output. */
    protected String encoding;
    /** Format name of the export specification, e.g. "sdf" in "sdf:-a". */
    protected String format;
    /** Options of the export specification, e.g. "-a" in "sdf:-a"; never null after open. */
    protected String options = "";

    /**
     * Sets the output charset: the caller's, or UTF-8 (the charset the importer reads by default).
     * @param filespec the format and options
     * @param charset the charset asked by the caller, or null
     * @return the format and options to pass to {@link #open}
     */
    public String setEncoding(String filespec, String charset) {
	encoding = (charset != null) ? charset : "UTF-8";
	return filespec;
    }

    /**
     * Gets the charset the module writes.
     */
    public String getEncoding() {
	return encoding;
    }

    /**
     * Tells whether structures may be given coordinates before they are written in this format.
     */
    public boolean isCleanable() {
	return true;
    }

    /**
     * Starts the export: splits the specification into format and options, and passes each option
     * through {@link #parseOption}.
     * @param spec "format" or "format:options"
     * @return the header of the output, or null
     */
    public Object open(String spec) throws MolExportException {
	int p = spec.indexOf(':');
	format = (p >= 0) ? spec.substring(0, p) : spec;
	options = (p >= 0) ? spec.substring(p + 1) : "";
	int i = 0;
	while (i < options.length()) {
	    int j = parseOption(options, i);
	    i = (j > i) ? j : i + 1;
	}
	return null;
    }

    /**
     * Converts one molecule.
     * @return the text (String) or data (byte[]) of the record
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Ends the export.
     * @return the trailer of the output, or null
     */
    public Object close() throws MolExportException {
	return null;
    }

    /**
     * Takes the option that starts at an index of the option string.
     * @return the index after the option, or idx if nothing was taken
     */
    protected int parseOption(String param, int idx) {
	return idx;
    }

    /**
     * Lists the options of the format for a user interface; the base module has none.
     */
    protected void getOptionDescriptors(String cl, String cc, List v) {
    }
}
