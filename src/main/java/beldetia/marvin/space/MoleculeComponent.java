package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.jogamp.opengl.GL2;

/**
 * A small molecule in ball and stick form. Atoms take element colors, or the palette color of
 * one value per atom (e.g. a calculation result).
 */
public class MoleculeComponent extends GraphicComponent implements UsableObject {
    private final Molecule mol;
    private final float[][] xyz;
    private final int[][] bonds;
    private byte[][] colors;
    private float[] values;
    private int precision = -1;
    private int list = 0;
    private boolean changed = true;

    /**
     * @param offset added to every coordinate, to place molecules side by side
     */
    public MoleculeComponent(Molecule mol, float[] offset) {
        this.mol = mol;
        MolAtom[] atoms = mol.getAtomArray();
        xyz = new float[atoms.length][];
        colors = new byte[atoms.length][];
        for (int i = 0; i < atoms.length; i++) {
            xyz[i] = new float[] {(float) atoms[i].getX() + offset[0], (float) atoms[i].getY() + offset[1],
                                  (float) atoms[i].getZ() + offset[2]};
            colors[i] = Colors.getAtomColor(atoms[i].getAtno());
            boundingBox.setWithCondition(xyz[i][0], xyz[i][1], xyz[i][2]);
        }
        MolBond[] mb = mol.getBondArray();
        bonds = new int[mb.length][];
        for (int i = 0; i < mb.length; i++) {
            bonds[i] = new int[] {mol.indexOf(mb[i].getAtom1()), mol.indexOf(mb[i].getAtom2())};
        }
        boundingBox.ready();
    }

    public Molecule getMolecule() {
        return mol;
    }

    /** Colors the atoms by their values; a missing value keeps the element color. */
    public void setAtomValues(float[] values, Palette palette) {
        this.values = values;
        for (int i = 0; i < xyz.length && i < values.length; i++) {
            colors[i] = palette.getByteColor(values[i]);
        }
        changed = true;
    }

    /** Digits after the decimal point in the value labels; negative for the shortest form. */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    static String format(float v, int precision) {
        return (precision >= 0) ? String.format("%." + precision + "f", v) : Float.toString(v);
    }

    /** For "Values", one label per atom with a value: the value, in the atom's color. */
    public ComponentElement[] getLabelInformation(String type) {
        if (!"Values".equals(type) || values == null) {
            return new ComponentElement[0];
        }
        ComponentElement[] els = new ComponentElement[Math.min(values.length, xyz.length)];
        for (int i = 0; i < els.length; i++) {
            els[i] = new ComponentElement(this, 0, i);
            els[i].setDescription(format(values[i], precision));
            els[i].setCoordinates(xyz[i]);
            els[i].setColor(new java.awt.Color(2 * colors[i][0], 2 * colors[i][1], 2 * colors[i][2]));
        }
        return els;
    }

    public void draw() {
        if (!visible || gl == null) {
            return;
        }
        if (list == 0) {
            list = gl.glGenLists(3);
            Renderer.spheres.getSphere(4 + 4 * renderingQuality, 0.3).generateRendererDisplayList(list + 1, gl);
            Renderer.cylinders.getCylinder(4 + 2 * renderingQuality, 1, 0.12).generateRendererDisplayList(list + 2, gl);
        }
        if (changed) {
            gl.glNewList(list, GL2.GL_COMPILE);
            drawBallAndStick(gl, xyz, colors, bonds, list + 1, list + 2);
            gl.glEndList();
            changed = false;
        }
        gl.glCallList(list);
    }

    /**
     * Draws a sphere list at every point and a half cylinder in each atom's color along every
     * bond.
     */
    static void drawBallAndStick(GL2 gl, float[][] xyz, byte[][] colors, int[][] bonds, int sphere, int cylinder) {
        for (int i = 0; i < xyz.length; i++) {
            gl.glColor3bv(colors[i], 0);
            gl.glPushMatrix();
            gl.glTranslatef(xyz[i][0], xyz[i][1], xyz[i][2]);
            gl.glCallList(sphere);
            gl.glPopMatrix();
        }
        for (int k = 0; k < bonds.length; k++) {
            float[] a = xyz[bonds[k][0]], b = xyz[bonds[k][1]];
            float[] m = {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2};
            gl.glColor3bv(colors[bonds[k][0]], 0);
            stick(gl, a, m, cylinder);
            gl.glColor3bv(colors[bonds[k][1]], 0);
            stick(gl, m, b, cylinder);
        }
    }

    /** Places the unit cylinder along +Z onto the segment a to b. */
    private static void stick(GL2 gl, float[] a, float[] b, int cylinder) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len == 0) {
            return;
        }
        gl.glPushMatrix();
        gl.glTranslatef(a[0], a[1], a[2]);
        double ang = Math.acos(dz / len) * 180 / Math.PI;
        if (dx == 0 && dy == 0) {
            gl.glRotated(ang, 1, 0, 0);
        } else {
            gl.glRotated(ang, -dy, dx, 0);
        }
        gl.glScaled(1, 1, len);
        gl.glCallList(cylinder);
        gl.glPopMatrix();
    }

    public void onRemoveGraphicComponent() {
        if (gl != null && list != 0) {
            gl.glDeleteLists(list, 3);
        }
        list = 0;
        changed = true;
    }
}
