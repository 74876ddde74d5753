package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MolPainterTest {
    /**
     * Ball and stick, C in front and O behind it: the C sphere hides C's half-bond, and O's
     * half-bond runs over the O sphere to its centre.
     */
    @Test
    public void ballAndStickHidesHalfBondsBehindTheSpheres() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom o = new MolAtom(8, 1.5, 0, -1.5);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o));
        MolPainterCommon common = new MolPainterCommon();
        common.setRendering("ballstick");
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 200);
        // scale 28, centred: C at (100, 100), O at (142, 100), spheres of radius 9.8
        new MolPainter(common).paintMolecule(g, m);
        assertNotEquals(img.getRGB(115, 100), img.getRGB(100, 100));
        assertEquals(img.getRGB(127, 100), img.getRGB(142, 100));
    }
}
