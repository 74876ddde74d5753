package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the predefined format descriptors of {@link MFileFormat}: by name, by extension
 * and by content, and the splitting of "format:options" strings.
 */
public final class MFileFormatUtil {
    /**
     * Every predefined descriptor, in the order content recognition tries them: the line formats
     * that SMILES would also accept come before SMILES, which is tried last.
     */
    private static final MFileFormat[] FORMATS = {
	MFileFormat.MRV, MFileFormat.CML, MFileFormat.RDF, MFileFormat.CSRDF, MFileFormat.JTF,
	MFileFormat.INCHI, MFileFormat.MOL, MFileFormat.MOL_V3_OUT, MFileFormat.RXN,
	MFileFormat.RXN_V3_OUT, MFileFormat.SDF, MFileFormat.CHIME, MFileFormat.CSMDL_IN,
	MFileFormat.CSMOL_OUT, MFileFormat.CSRXN_OUT, MFileFormat.CSSDF_OUT, MFileFormat.XYZ,
	MFileFormat.GAUSSIAN_CUBE, MFileFormat.GAUSSIAN_INPUT, MFileFormat.GAUSSIAN_OUTPUT,
	MFileFormat.SYBYLMOL, MFileFormat.MOL2, MFileFormat.PDB, MFileFormat.GZIP,
	MFileFormat.BASE64, MFileFormat.ABBREVGROUP, MFileFormat.NAME, MFileFormat.PEPTIDE_IN,
	MFileFormat.PEPTIDE1_OUT, MFileFormat.PEPTIDE3_OUT, MFileFormat.RNA, MFileFormat.DNA,
	MFileFormat.AWT_IMAGE, MFileFormat.JPEG, MFileFormat.PNG, MFileFormat.PPM,
	MFileFormat.MSBMP, MFileFormat.PDF, MFileFormat.SVG, MFileFormat.EMF, MFileFormat.POVRAY,
	MFileFormat.SMILES, MFileFormat.SMARTS, MFileFormat.CXSMILES, MFileFormat.CXSMARTS
    };

    private static Recognizer[] recognizers;

    private MFileFormatUtil() {
    }

    /**
     * Finds the descriptor of a format name (or alias) that has the given flags.
     * @param name the format name, e.g. "sdf" or "mol:V3"
     * @param flags the flags the descriptor must have, e.g. {@link MFileFormat#F_IMPORT}, or 0
     * @return the descriptor, or null if there is none
     */
    public static MFileFormat getFormat(String name, long flags) {
	if (name == null)
	    return null;
	for (int i = 0; i < FORMATS.length; ++i) {
	    if (FORMATS[i].matches(name, flags, flags))
		return FORMATS[i];
	}
	int p = name.indexOf(':');
	return (p > 0) ? getFormat(name.substring(0, p), flags) : null;
    }

    /**
     * Creates the export module for a format.
     * @param fmt the format name, optionally followed by ":options"
     * @return the module, or null if the name is no export format
     * @exception MolExportException if the format's module cannot be created (e.g. not supported)
     */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
	MFileFormat ff = getFormat(fmt, MFileFormat.F_EXPORT);
	return (ff != null) ? ff.createExportModule() : null;
    }

    /**
     * Recognizes the format of the start of an input.
     * @param head the first part of the input
     * @return the format name, or null if no recognizer knows it
     */
    public static String guessFormat(String head) {
	if (head == null || head.trim().length() == 0)
	    return null;
	Recognizer[] rs = getRecognizers();
	for (int i = 0; i < rs.length; ++i) {
	    String f = rs[i].recognize(head);
	    if (f != null)
		return f;
	}
	return null;
    }

    private static synchronized Recognizer[] getRecognizers() {
	if (recognizers == null) {
	    List v = new ArrayList();
	    List names = new ArrayList();
	    for (int i = 0; i < FORMATS.length; ++i) {
		MFileFormat ff = FORMATS[i];
		if ((ff.getFlags() & MFileFormat.F_IMPORT) == 0)
		    continue;
		try {
		    Recognizer r = ff.createRecognizer(null);
		    if (r != null && !names.contains(r.getClass().getName())) {
			names.add(r.getClass().getName());
			v.add(r);
		    }
		} catch (MolFormatException ex) {
		    // the recognizer of this format is not written; the format is not guessed
		}
	    }
	    recognizers = (Recognizer[]) v.toArray(new Recognizer[v.size()]);
	}
	return recognizers;
    }

    /**
     * Splits "path:format options" into the path and the format part. A colon counts only after
     * the last path separator, and not as a drive letter or URL scheme mark.
     * @return {path, format options or null}
     */
    public static String[] splitFileAndOptions(String path) {
	int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
	int p = path.indexOf(':', start);
	if (p == 1 && start == 0 && Character.isLetter(path.charAt(0)) && path.length() > 2
	    && (path.charAt(2) == '\\' || path.charAt(2) == '/'))
	    p = -1;
	if (p < 0 || p == path.length() - 1 && start == 0)
	    return new String[] {path, null};
	return new String[] {path.substring(0, p), path.substring(p + 1)};
    }

    /**
     * Splits "format:options" into its parts. Without a colon, the string is the format if it
     * names one (or its part before the first comma does), otherwise it is options only.
     * @return {format or null, options or null}
     */
    public static String[] splitFormatAndOptions(String fmt) {
	if (fmt == null || fmt.length() == 0)
	    return new String[] {null, null};
	int p = fmt.indexOf(':');
	if (p >= 0) {
	    String f = fmt.substring(0, p);
	    String o = fmt.substring(p + 1);
	    return new String[] {f.length() != 0 ? f : null, o.length() != 0 ? o : null};
	}
	if (getFormat(fmt, 0) != null)
	    return new String[] {fmt, null};
	int c = fmt.indexOf(',');
	if (c > 0 && getFormat(fmt.substring(0, c), 0) != null)
	    return new String[] {fmt.substring(0, c), fmt.substring(c + 1)};
	return new String[] {null, fmt};
    }

    /**
     * Takes the options that the importer itself handles out of a {format, options} pair.
     * "MULTISET" asks for all records to be read into one molecule.
     * @return bit 1: multi-set
     */
    public static int preprocessFormatAndOptions(String[] ss) {
	int flags = 0;
	if (ss[1] == null)
	    return 0;
	StringBuffer sb = new StringBuffer();
	String[] opts = ss[1].split(",");
	for (int i = 0; i < opts.length; ++i) {
	    if (opts[i].equalsIgnoreCase("MULTISET")) {
		flags |= 1;
	    } else if (opts[i].length() != 0) {
		if (sb.length() != 0)
		    sb.append(',');
		sb.append(opts[i]);
	    }
	}
	ss[1] = (sb.length() != 0) ? sb.toString() : null;
	return flags;
    }

    /**
     * Tells whether a string names a file or a URL rather than holding molecule text.
     */
    public static boolean isURLOrFileName(String s) {
	if (s == null || s.length() == 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
	    return false;
	int p = s.indexOf(':');
	if (p > 1) {
	    String scheme = s.substring(0, p);
	    if (scheme.matches("[a-zA-Z][a-zA-Z0-9+.-]*") && s.startsWith("//", p + 1))
		return true;
	}
	String path = splitFileAndOptions(s)[0];
	if (new File(path).exists() || new File(s).exists())
	    return true;
	// a name with a file extension of a known format
	String ext = getExtension(path);
	return ext != null && getFormatByExtension(ext) != null && path.indexOf('(') < 0
	    && path.indexOf('=') < 0;
    }

    /**
     * Gets the format of a file that recognition cannot tell from its contents (a format without
     * a recognizer), by the file's extension.
     * @return the format name, or null
     */
    public static String getUnguessableFormat(String path) {
	if (path == null)
	    return null;
	String ext = getExtension(path);
	MFileFormat ff = (ext != null) ? getFormatByExtension(ext) : null;
	if (ff == null || (ff.getFlags() & MFileFormat.F_RECOGNIZER) != 0)
	    return null;
	return ff.getName();
    }

    /**
     * Tells whether molecules may be given 2D coordinates before being written in a format:
     * true for formats that store coordinates.
     */
    public static boolean isOutputCleanable(String fmt) {
	String[] ss = splitFormatAndOptions(fmt);
	MFileFormat ff = getFormat(ss[0], MFileFormat.F_EXPORT);
	return ff != null && (ff.getFlags() & MFileFormat.F_COORDS) != 0;
    }

    /**
     * Writes a molecule in the SMILES family: plain SMILES when that keeps the structure,
     * otherwise SMARTS (query structures).
     * @return {text, format name}, or null if neither format can write it
     */
    public static String[] convertToSmilingFormat(Molecule mol) {
	String[] fmts = mol.isQuery() ? new String[] {"smarts", "smiles"} : new String[] {"smiles", "smarts"};
	for (int i = 0; i < fmts.length; ++i) {
	    try {
		String s = mol.exportToFormat(fmts[i]);
		return new String[] {s.trim(), fmts[i]};
	    } catch (MolExportException ex) {
	    }
	}
	return null;
    }

    private static String getExtension(String path) {
	int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	int dot = path.lastIndexOf('.');
	return (dot > sep && dot < path.length() - 1) ? path.substring(dot + 1) : null;
    }

    private static MFileFormat getFormatByExtension(String ext) {
	for (int i = 0; i < FORMATS.length; ++i) {
	    String[] exts = FORMATS[i].getExtensions();
	    for (int j = 0; j < exts.length; ++j) {
		if (exts[j].equalsIgnoreCase(ext) && (FORMATS[i].getFlags() & MFileFormat.F_IMPORT) != 0)
		    return FORMATS[i];
	    }
	}
	return null;
    }
}
