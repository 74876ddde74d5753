package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

/**
 * Writes a molecule as a bmp image; options as in {@link ImageExport}.
 */
public class MsbmpExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
	return encode(render(mol, false), "bmp");
    }
}
