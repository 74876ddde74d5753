package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Convenient class for exporting molecules into different file formats. The
 * file format can be specified in a format string:
 * <pre>
 *    smiles[:param1[:param2..]]
 *    sdfile[:param1[:param2..]]
 *    ...
 *    null - no export
 *    beldetia.struc.Molecule - BeldeTia native serialized molecular object format
 * </pre><br>
 * Example to export molecules in SDfile:
 * <pre>
 *     MolExporter me = new MolExporter(outputStream, "sdfile");
 *     Molecule mol;
 *     while ((mol = mi.getNextMolecule()) != null) {
 *          me.write(mol);
 *          ...
 *     }
 *     me.close();
 * </pre>
 *
 * @see beldetia.formats.MolImporter
 */
public class MolExporter {
    /**
     * Target output stream for export.
     */
    private OutputStream outputStream;

    /**
     * Writer used for string output of the export module.
     */
    private OutputStreamWriter printWriter;

    /**
     * Export module in use.
     */
    private MolExportModule exportModule;

    /**
     * ObjectOutputStream object to use for writing molecules into a file.
     */
    private ObjectOutputStream objectOutputStream;

    /**
     * Format in use.
     * @see #getFormat()
     */
    private String format;

    /**
     * Count the number of written molecules.
     */
    private long writeCount;

    /**
     * Whether newline characters are written as the system line separator.
     */
    private boolean useSystemLineSeparator;

    /**
     * Read once when the class loads and used only when useSystemLineSeparator is set.
     */
    static private String NL = System.getProperty("line.separator");

    /**
     * Creates a MolExporter object to export molecular structures.
     *
     * @param outputStream the target to assemble the export data.
     * @param format       the file format to use for export. It is a string
     *                     containing the format name and an optional
     *                     parameterlist.
     *
     * @exception IllegalArgumentException is the export module does not exist,
     *            or the export module cannot produce the desired output.
     * @exception beldetia.marvin.io.MolExportException for all errors when
     *            export module cannot be instantiated
     * @exception java.io.IOException for all input/output errors when writing data.
     *
     */
    public MolExporter(final OutputStream outputStream, final String format)
            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, format, false, null, null);
    }

    /**
     * Creates a MolExporter object to export molecular structures.
     *
     * @param outputStream the target to assemble the export data.
     * @param format       the file format to use for export. It is a string
     *                     containing the format name and an optional
     *                     parameterlist.
     * @param useSystemLineSeparator  write newline characters as the system line separator
     * @param tParams parameters appended after the T option in SMILES/SMARTS formats.
     *
     * @exception IllegalArgumentException is the export module does not exist,
     *            or the export module cannot produce the desired output.
     * @exception beldetia.marvin.io.MolExportException for all errors when
     *            export module cannot be instantiated
     * @exception java.io.IOException for all input/output errors when writing data.
     *
     */
    public MolExporter(final OutputStream outputStream, final String format,
                       final boolean useSystemLineSeparator,
                       final String[] tParams)
            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, format, useSystemLineSeparator, tParams, null);
    }

    /**
     * Creates a MolExporter object to export molecular structures.
     *
     * @param outputStream the target to assemble the export data.
     * @param format       the file format to use for export. It is a string
     *                     containing the format name and an optional
     *                     parameterlist.
     * @param charsetName  the IANA name of the charset.
     *
     * @exception IllegalArgumentException is the export module does not exist,
     *            or the export module cannot produce the desired output.
     * @exception beldetia.marvin.io.MolExportException for all errors when
     *            export module cannot be instantiated
     * @exception java.io.IOException for all input/output errors when writing data.
     *
     */
    public MolExporter(final OutputStream outputStream, final String format,
                       final String charsetName)
            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, format, false, null, charsetName);
    }

    /**
     * The other constructors delegate to init() with false, null tParams and a null charset where
     * they omit these arguments.
     */
    public MolExporter(final OutputStream outputStream, final String format,
                       final boolean useSystemLineSeparator,
                       final String[] tParams,
                       final String charsetName)

            throws MolExportException, IOException, IllegalArgumentException {
        init(outputStream, format, useSystemLineSeparator, tParams, charsetName);
    }

    private void init(final OutputStream outputStream,
                      final String filespec,
                      final boolean useSystemLineSeparator,
                      final String[] tParams,
                      String charsetName)
            throws MolExportException, IOException, IllegalArgumentException {
        this.outputStream = outputStream;
        this.useSystemLineSeparator = useSystemLineSeparator;

        int paramidx = filespec.indexOf(':');
        // The format is the text before the first ':', or the whole string when there is no colon.
        // For example, "sdfile:foo" gives "sdfile".
        format = filespec.substring(0, paramidx >= 0 ? paramidx : filespec.length());
        if (format.equals("beldetia.struc.Molecule")) {
            // Creating the ObjectOutputStream writes its stream header to outputStream at once.
            objectOutputStream = new ObjectOutputStream(outputStream);
            exportModule = null;
        } else if (format.equals("null")) {
            objectOutputStream = null;
            exportModule = null;
        } else {
            exportModule = MFileFormatUtil.createExportModule(format);
            if (exportModule == null) {
                // An unknown format fails here, so later methods can treat a null exportModule as
                // "serialized" or "null" output.
                throw new MolExportException("Cannot export in \"" + format + "\" format.");
            }
        }
        if (exportModule != null) {
            MolExportModule oDefaultExportModule = null;
            // From here on the returned spec, not the caller's filespec, decides the T check and
            // is passed to open().
            String extendedFilespec = exportModule.setEncoding(filespec, charsetName);
            String moduleEncoding = exportModule.getEncoding();
            // An encoding chosen by the module overrides the caller's charsetName. The caller's
            // value is used only when the module reports none.
            charsetName = moduleEncoding != null ? moduleEncoding : charsetName;

            if (tParams != null && (
                    extendedFilespec.startsWith("smiles")
                            || extendedFilespec.startsWith("smarts")
                            || extendedFilespec.startsWith("cxsmiles")
                            || extendedFilespec.startsWith("cxsmarts"))
            ) {
                StringBuffer buf = new StringBuffer();
                // The T option is joined with ',' when the spec already has options, otherwise
                // with ':'. With tParams {"a","b"}, "smiles:u" becomes "smiles:u,T:a:b" and
                // "smiles" becomes "smiles:T:a:b".
                buf.append(extendedFilespec.indexOf(':') >= 0 ? ",T" : ":T");
                for (int i = 0; i < tParams.length; i++) {
                    buf.append(":");
                    buf.append(tParams[i]);
                }
                extendedFilespec += buf.toString();
            }

            // printWriter must exist before open() below, because the module's header is written
            // through it.
            if (charsetName == null) {
                printWriter = new OutputStreamWriter(outputStream);
            } else {
                printWriter = new OutputStreamWriter(outputStream, charsetName);
            }
            // The header returned by open() is written before any molecule. A null header writes
            // nothing.
            writeObject(exportModule.open(extendedFilespec));
        }
        // writeCount is incremented only for export-module output. Serialized and "null" writes
        // are not counted.
        writeCount = 0;
    }

    /**
     * Retrieves the format string specifed to the constructor.
     * @return the file format without the export parameters.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Tells whether structures may be cleaned for the target format.
     * @return the export module's answer, or true if there is no export module.
     */
    public boolean isCleanable() {
        // With serialized or "null" output there is no module to ask, so the answer is true.
        return (exportModule != null) ? exportModule.isCleanable() : true;
    }

    /**
     * Writes a molecule into the output stream according to the file format.
     * The action of MolExporter depends on the format and parameters specified
     * at construction time.
     *
     * "beldetia.struc.Molecule" - clones the molecule into the stream
     *                             and they can be retrieved via
     *                             ObjectInputStream later
     * "null" - does not output anything
     *
     * @param mol the molecule to export
     *
     * @exception  MolExportException for all errors when export module cannot
     *             write a molecule
     * @exception  java.io.IOException  for all input/output errors when writing data.
     */
    public void write(final Molecule mol) throws MolExportException, IOException {
        if (exportModule != null) {
            writeObject(exportModule.convert(mol));
            ++writeCount;
        } else if (objectOutputStream != null) {
            objectOutputStream.writeObject(mol.clone());
        } else if (!format.equals("null")) {
            throw new IOException("MolExporter cannot write into closed file");
        }
    }

    /**
     * Writes the closing data of the format and finishes the export.
     * Always call close() method before closing the output file stream to
     * assure that the file is written appropriately according to the file format.
     *
     * The user of this class is responsible for closing the stream properly.
     * @exception MolExportException for all errors when export module cannot
     *            perform its final tasks.
     *
     * @exception java.io.IOException for all input/output errors when writing or
     *            closing the output file stream
     */
    public void close() throws MolExportException, IOException {
        if (exportModule != null) {
            // The module's closing data is written, but the caller's stream stays open in this
            // branch.
            writeObject(exportModule.close());
            exportModule = null;
        } else if (objectOutputStream != null) {
            // Closing the ObjectOutputStream also closes the underlying outputStream. Nulling the
            // fields makes a second close() do nothing.
            objectOutputStream.close();
            objectOutputStream = null;
        }
    }

    /**
     * Calls close automatically.
     *
     * @exception beldetia.marvin.io.MolExportException for all errors when
     *            export module cannot perform its final tasks.
     *
     * @exception java.io.IOException for all input/output errors when writing or
     *            closing the output file stream
     */
    protected void finalize() throws MolExportException, IOException {
        // close() runs only when the exporter is still open, so an exporter closed explicitly is
        // not closed again here.
        if (exportModule != null || objectOutputStream != null) {
            close();
        }
    }

    /**
     * Writes object into the outputStream. Only support string (the
     * encoding is defined by the export module), or byte array.
     * @param obj the String or byte[] to write.
     */
    private void writeObject(Object obj) throws IOException {
        if (obj == null) return;
        if (obj instanceof String) {
            final String str = (String) obj;
            if (useSystemLineSeparator) {
                /* use the line separator of the system */
                int prev = 0, pos;
                // Each '\n' becomes NL and the text after the last '\n' is written as is. For
                // "a\nb\n", this writes "a", NL, "b", NL and then stops at prev == 4. As in the
                // other branch, NL is added when the string lacks a final '\n'.
                do {
                    pos = str.indexOf('\n', prev);
                    if (pos >= 0) {
                        printWriter.write(str, prev, pos - prev);
                        printWriter.write(NL, 0, NL.length());
                    } else {
                        printWriter.write(str, prev, str.length() - prev);
                        pos = str.length();
                    }
                    prev = pos + 1;
                } while (prev < str.length());
                if (!str.endsWith("\n"))
                    printWriter.write(NL, 0, NL.length());
                // Flushing after every string pushes the writer's buffered characters into the
                // stream, so they cannot land after raw bytes written later by the byte[] branch.
                printWriter.flush();
            } else {
                // In this mode each chunk ends in exactly one '\n', which is appended only when
                // the module's text lacks one.
                printWriter.write(str, 0, str.length());
                if (!str.endsWith("\n"))
                    printWriter.write('\n');
                printWriter.flush();
            }
        } else if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            outputStream.write(bytes);
            outputStream.flush();
        }
    }
}
