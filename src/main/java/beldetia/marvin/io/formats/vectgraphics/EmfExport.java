/*
 * Gives the shared vector export a FreeHEP EMF writer sized to the picture, so the molecule is
 * written as an Enhanced Metafile.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Writes a molecule as a Windows Enhanced Metafile.
 */
public class EmfExport extends VectorExport {
    protected AbstractVectorGraphicsIO createGraphics(OutputStream os, Dimension size) {
	return new EMFGraphics2D(os, size);
    }
}
