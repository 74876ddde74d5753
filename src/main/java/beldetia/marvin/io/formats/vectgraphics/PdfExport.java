/*
 * Gives the shared vector export a FreeHEP PDF writer sized to the picture, so the molecule is
 * written as a PDF page.
 */
package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Writes a molecule as a PDF page.
 */
public class PdfExport extends VectorExport {
    protected AbstractVectorGraphicsIO createGraphics(OutputStream os, Dimension size) {
	return new PDFGraphics2D(os, size);
    }
}
