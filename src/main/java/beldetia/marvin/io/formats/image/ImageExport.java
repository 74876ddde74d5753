package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws molecules into images with the molecule painter; this module ("image") gives the AWT
 * image itself, its subclasses the encoded file. Options, comma separated: wN and hN (size in
 * pixels; by default the size the molecule needs), scaleX (pixels per Angstrom, default 28),
 * #rrggbb (background), transbg (transparent background, where the format has alpha).
 * A molecule without coordinates is drawn after a 2D clean of a copy.
 */
public class ImageExport extends MolExportModule {
    private int width = -1;
    private int height = -1;
    private double scale = 28;
    private Color background = Color.white;
    private boolean transparent;

    protected int parseOption(String param, int idx) {
	int end = param.indexOf(',', idx);
	if (end < 0)
	    end = param.length();
	String opt = param.substring(idx, end);
	try {
	    if (opt.matches("w[0-9]+"))
		width = Integer.parseInt(opt.substring(1));
	    else if (opt.matches("h[0-9]+"))
		height = Integer.parseInt(opt.substring(1));
	    else if (opt.startsWith("scale"))
		scale = Double.parseDouble(opt.substring(5));
	    else if (opt.matches("#[0-9a-fA-F]{6}"))
		background = new Color(Integer.parseInt(opt.substring(1), 16));
	    else if (opt.equals("transbg"))
		transparent = true;
	    else
		return super.parseOption(param, idx);
	} catch (NumberFormatException ex) {
	    return super.parseOption(param, idx);
	}
	return end;
    }

    /**
     * Gets the molecule to draw: a 2D-cleaned copy of a molecule without coordinates.
     */
    protected static Molecule drawable(Molecule mol) {
	if (mol.getDim() == 0 && mol.getAtomCount() > 1) {
	    mol = mol.cloneMolecule();
	    mol.clean(2, null);
	}
	return mol;
    }

    /**
     * Makes a painter for a drawable molecule, its screen set to the picture size.
     */
    protected MolPainter layout(Molecule mol) {
	MolPainterCommon common = new MolPainterCommon();
	common.setBackground(background);
	MolPainter mp = new MolPainter(common);
	mp.setScale(scale);
	mp.setCentralized(true);
	mp.setBoundsFor(mol, false);
	Rectangle r = mp.getBoundsFor(new Molecule[] {mol}, scale);
	int w = (width > 0) ? width : Math.max(1, r.width);
	int h = (height > 0) ? height : Math.max(1, r.height);
	mp.setScreen(new Dimension(w, h));
	mp.setBoundsFor(mol, width > 0 || height > 0);
	return mp;
    }

    /**
     * Draws a molecule.
     * @param alpha whether the image may have a transparent background
     */
    protected BufferedImage render(Molecule mol, boolean alpha) {
	mol = drawable(mol);
	MolPainter mp = layout(mol);
	int w = mp.getScreen().width, h = mp.getScreen().height;
	BufferedImage img = new BufferedImage(w, h, (alpha && transparent) ? BufferedImage.TYPE_INT_ARGB
					      : BufferedImage.TYPE_INT_RGB);
	Graphics2D g = img.createGraphics();
	if (!(alpha && transparent)) {
	    g.setColor(background);
	    g.fillRect(0, 0, w, h);
	}
	mp.paintMolecule(g, mol);
	g.dispose();
	return img;
    }

    /**
     * Whether the background is left transparent.
     */
    protected boolean isTransparent() {
	return transparent;
    }

    protected Color getBackground() {
	return background;
    }

    /**
     * Encodes an image with an ImageIO writer.
     */
    protected static byte[] encode(BufferedImage img, String ioFormat) throws MolExportException {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	try {
	    if (!ImageIO.write(img, ioFormat, os))
		throw new MolExportException("No " + ioFormat + " image writer");
	} catch (IOException ex) {
	    throw new MolExportException("Cannot write " + ioFormat + " image: " + ex.getMessage(), ex);
	}
	return os.toByteArray();
    }

    /**
     * @return the image (java.awt.image.BufferedImage)
     */
    public Object convert(Molecule mol) throws MolExportException {
	return render(mol, true);
    }
}
