package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

/**
 * Writes a molecule as a png image; options as in {@link ImageExport}.
 */
public class PngExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
	return encode(render(mol, true), "png");
    }
}
