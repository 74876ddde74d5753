package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.image.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;

/**
 * Draws molecules with the molecule painter into a vector graphics file of the FreeHEP library;
 * one file a molecule. Options as in {@link ImageExport}. As a callback it draws a picture of
 * another painter: "createGraphics" ({@link ExportGraphics}) gives the graphics, then
 * "doExportImage" the file's bytes.
 */
public abstract class VectorExport extends ImageExport implements CallbackIface {
    private ByteArrayOutputStream out;
    private AbstractVectorGraphicsIO graphics;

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

    public Object callback(String verb, Object arg) {
	if (verb.equals("createGraphics")) {
	    ExportGraphics eg = (ExportGraphics) arg;
	    Dimension d = eg.getSize();
	    out = new ByteArrayOutputStream();
	    graphics = createGraphics(out, d);
	    graphics.startExport();
	    graphics.setColor(eg.getBackground());
	    graphics.fillRect(0, 0, d.width, d.height);
	    return graphics;
	}
	if (verb.equals("doExportImage") && graphics != null) {
	    graphics.endExport();
	    graphics = null;
	    return out.toByteArray();
	}
	return null;
    }
}
