package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;

/**
 * Draws molecules with the molecule painter into a vector graphics file of the FreeHEP library;
 * one file a molecule. Options as in {@link ImageExport}.
 */
public abstract class VectorExport extends ImageExport {
    /**
     * Creates the FreeHEP graphics writing to a stream.
     */
    protected abstract AbstractVectorGraphicsIO createGraphics(OutputStream os, Dimension size);

    public Object convert(Molecule mol) throws MolExportException {
	mol = drawable(mol);
	MolPainter mp = layout(mol);
	Dimension d = mp.getScreen();
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	AbstractVectorGraphicsIO g = createGraphics(os, d);
	g.startExport();
	if (!isTransparent()) {
	    g.setColor(getBackground());
	    g.fillRect(0, 0, d.width, d.height);
	}
	mp.paintMolecule(g, mol);
	g.endExport();
	return os.toByteArray();
    }
}
