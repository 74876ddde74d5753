package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the records of gzip-compressed input, which {@link GzipRecordReader} gives uncompressed:
 * the format of the text is recognized, and that format's import module reads it.
 */
public class GzipImport extends MolImportModule {
    private MolImportModule inner;

    public void initMolImport(MolInputStream is) throws IOException {
	super.initMolImport(is);
	MolInputStream text = new MolInputStream(is, null, "UTF-8");
	MFileFormat ff = MFileFormatUtil.getFormat(text.getFormat(), MFileFormat.F_IMPORT);
	inner = (ff != null) ? ff.createImportModule() : null;
	if (inner == null)
	    throw new MolFormatException("Cannot import the compressed \"" + text.getFormat() + "\" format");
	inner.setOptions(options);
	inner.initMolImport(text);
    }

    public Molecule createMol() {
	return (inner != null) ? inner.createMol() : super.createMol();
    }

    public boolean readMol(Molecule mol) throws IOException {
	return inner.readMol(mol);
    }
}
