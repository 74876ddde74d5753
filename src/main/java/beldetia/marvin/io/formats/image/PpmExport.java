/*
 * Renders without alpha, then writes a P6 header of width, height and 255, followed by red, green
 * and blue bytes for each pixel, row by row from the top.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Writes a molecule as a binary PPM (P6) image; options as in {@link ImageExport}.
 */
public class PpmExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
	BufferedImage img = render(mol, false);
	int w = img.getWidth(), h = img.getHeight();
	// Presized for the pixel bytes plus the short header.
	ByteArrayOutputStream os = new ByteArrayOutputStream(w * h * 3 + 20);
	byte[] head = ("P6\n" + w + " " + h + "\n255\n").getBytes();
	os.write(head, 0, head.length);
	for (int y = 0; y < h; ++y) {
	    for (int x = 0; x < w; ++x) {
		int rgb = img.getRGB(x, y);
		os.write((rgb >> 16) & 0xff);
		os.write((rgb >> 8) & 0xff);
		os.write(rgb & 0xff);
	    }
	}
	return os.toByteArray();
    }
}
