package beldetia.marvin.space;

import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PDBRecognizer;
import beldetia.marvin.io.formats.pdb.PDBImport;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;

/**
 * The 3D scene and its GL canvas. Components are drawn opaque parts first, then translucent
 * parts. Dragging with the mouse turns the scene and the wheel zooms; while a component is
 * active (see {@link GraphicComponent#isControllable}), dragging moves it, dragging with Ctrl
 * turns it and the wheel resizes it.
 */
public class MSpaceEasy implements GLEventListener {
    private final List<GraphicComponent> components = new ArrayList<GraphicComponent>();
    private final List<GraphicComponent> removed = new ArrayList<GraphicComponent>();
    private final URL codeBase;
    private GLCanvas canvas;
    private final GLU glu = new GLU();
    private TextRenderer textRenderer;
    /** The scene rotation, a column-major 4x4 matrix. */
    private final double[] rotation = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private double zoom = 1;
    private Color background = Color.black;
    private String labelType;
    private int lastX, lastY;
    private int width = 1, height = 1;

    /**
     * @param applet whether the scene runs in an applet
     * @param debug whether JOGL reports its work
     * @param codeBase the applet's code base, or null
     */
    public MSpaceEasy(boolean applet, boolean debug, URL codeBase) {
        this.codeBase = codeBase;
        if (debug) {
            System.setProperty("jogl.debug", "true");
        }
    }

    /**
     * A stream over a molecule text. PDB text is named as such, since other line formats
     * would also accept its first word; other formats are recognized.
     */
    public static MolInputStream getMolInputStream(String molText) throws IOException {
        String fmt = new PDBRecognizer(null).recognize(molText);
        return new MolInputStream(new ByteArrayInputStream(molText.getBytes("UTF-8")), fmt, "UTF-8");
    }

    /** Puts the GL canvas of the scene in the center of a container. */
    public void addCanvas(Container c) {
        c.setLayout(new BorderLayout());
        c.add(getCanvas(), BorderLayout.CENTER);
    }

    public synchronized GLCanvas getCanvas() {
        if (canvas == null) {
            MSpaceInstaller.checkJogl();
            GLCapabilities caps = new GLCapabilities(GLProfile.get(GLProfile.GL2));
            canvas = new GLCanvas(caps);
            canvas.addGLEventListener(this);
            Mouse m = new Mouse();
            canvas.addMouseListener(m);
            canvas.addMouseMotionListener(m);
            canvas.addMouseWheelListener(m);
            canvas.setPreferredSize(new java.awt.Dimension(500, 450));
        }
        return canvas;
    }

    public synchronized void addComponent(GraphicComponent gc) {
        components.add(gc);
        repaint();
    }

    /** Removes a component; it releases its GL resources at the next drawing. */
    public synchronized void removeComponent(GraphicComponent gc) {
        if (components.remove(gc)) {
            removed.add(gc);
        }
        repaint();
    }

    public synchronized void removeAllComponents() {
        removed.addAll(components);
        components.clear();
        repaint();
    }

    public synchronized List<GraphicComponent> getComponents() {
        return new ArrayList<GraphicComponent>(components);
    }

    /**
     * Adds molecules side by side. A molecule read from PDB shows its ligands and water in
     * ball and stick form and its chains as secondary structure; others show in ball and stick
     * form.
     * @return the components made, one per molecule (the macromolecule's secondary structure
     *         component is added after its own)
     */
    public synchronized List<GraphicComponent> addMolecules(Molecule[] mols) {
        List<GraphicComponent> made = new ArrayList<GraphicComponent>();
        // Small molecules are placed in a row right of the macromolecules, which keep their place.
        float x = 0;
        for (int i = 0; i < mols.length; i++) {
            Object mm = mols[i].getPropertyObject(PDBImport.MACROMOLECULE);
            if (mm instanceof MacroMolecule) {
                BoundingBox b = new MacroMoleculeComponent((MacroMolecule) mm).getBoundingBox();
                x = Math.max(x, b.isEmpty() ? 0 : b.getMax()[0] + 3);
            }
        }
        for (int i = 0; i < mols.length; i++) {
            Object mm = mols[i].getPropertyObject(PDBImport.MACROMOLECULE);
            if (mm instanceof MacroMolecule) {
                MacroMoleculeComponent mmc = new MacroMoleculeComponent((MacroMolecule) mm);
                components.add(mmc);
                components.add(new SecondaryStructureComponent(mmc));
                made.add(mmc);
            } else {
                Molecule m = mols[i];
                // A molecule without coordinates (e.g. from SMILES) is shown as a 3D conformer of
                // a copy, or flat when none can be made.
                if (m.getDim() == 0 && m.getAtomCount() > 1) {
                    m = m.cloneMolecule();
                    try {
                        m.clean(3, null);
                    } catch (RuntimeException ex) {
                        m.clean(2, null);
                    }
                }
                BoundingBox b = new MoleculeComponent(m, new float[3]).getBoundingBox();
                float left = b.isEmpty() ? 0 : b.getMin()[0];
                MoleculeComponent mc = new MoleculeComponent(m, new float[] {x - left, 0, 0});
                x += (b.isEmpty() ? 0 : b.getMax()[0] - left) + 3;
                components.add(mc);
                made.add(mc);
            }
        }
        repaint();
        return made;
    }

    /** The box of all visible components but the slabs. */
    public synchronized BoundingBox getSceneBox() {
        BoundingBox box = new BoundingBox();
        for (GraphicComponent gc : components) {
            // A slab moving through the scene does not move the view.
            if (gc.isVisible() && !(gc instanceof SlabComponent)) {
                box.setWithCondition(gc.getBoundingBox());
            }
        }
        box.ready();
        return box;
    }

    /** Sets a draw property on every component; a value a component refuses is reported. */
    public synchronized void setDrawProperty(String property, String value) {
        for (GraphicComponent gc : components) {
            try {
                gc.setDrawProperty(property, value);
            } catch (Exception ex) {
                System.err.println(property + "=" + value + ": " + ex);
            }
        }
        repaint();
    }

    public void setBackground(Color c) {
        background = c;
        repaint();
    }

    /** The kind of labels shown (e.g. "SecondaryStructure"), or null for none. */
    public void setLabelType(String type) {
        labelType = type;
        repaint();
    }

    public void resetView() {
        for (int i = 0; i < 16; i++) {
            rotation[i] = (i % 5 == 0) ? 1 : 0;
        }
        zoom = 1;
        repaint();
    }

    /** Turns the scene by an angle in degrees about an axis of the screen. */
    public void rotateScene(double deg, double ax, double ay, double az) {
        double[] r = rotationMatrix(Math.toRadians(deg), ax, ay, az);
        double[] m = new double[16];
        for (int c = 0; c < 4; c++) {
            for (int row = 0; row < 4; row++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += r[k * 4 + row] * rotation[c * 4 + k];
                }
                m[c * 4 + row] = s;
            }
        }
        System.arraycopy(m, 0, rotation, 0, 16);
        repaint();
    }

    private static double[] rotationMatrix(double a, double x, double y, double z) {
        double n = Math.sqrt(x * x + y * y + z * z);
        x /= n;
        y /= n;
        z /= n;
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        return new double[] {
            t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0,
            t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0,
            t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0,
            0, 0, 0, 1};
    }

    /** A screen direction in model coordinates (the transpose of the rotation applied). */
    public float[] toModel(double sx, double sy, double sz) {
        return new float[] {
            (float) (rotation[0] * sx + rotation[1] * sy + rotation[2] * sz),
            (float) (rotation[4] * sx + rotation[5] * sy + rotation[6] * sz),
            (float) (rotation[8] * sx + rotation[9] * sy + rotation[10] * sz)};
    }

    public void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    private double cameraDistance(BoundingBox box) {
        double r = Math.max(box.getRadius(), 2);
        return r / Math.sin(Math.toRadians(15)) / zoom;
    }

    public void init(GLAutoDrawable d) {
        GL2 gl = d.getGL().getGL2();
        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glEnable(GLLightingFunc.GL_LIGHTING);
        gl.glEnable(GLLightingFunc.GL_LIGHT0);
        gl.glEnable(GLLightingFunc.GL_NORMALIZE);
        gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
        gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GLLightingFunc.GL_AMBIENT_AND_DIFFUSE);
        gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1);
        gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_DIFFUSE, new float[] {0.9f, 0.9f, 0.9f, 1}, 0);
        gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_SPECULAR, new float[] {0.5f, 0.5f, 0.5f, 1}, 0);
        gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GLLightingFunc.GL_SPECULAR, new float[] {0.4f, 0.4f, 0.4f, 1}, 0);
        gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GLLightingFunc.GL_SHININESS, 40);
        gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        textRenderer = new TextRenderer(new Font("SansSerif", Font.BOLD, 12));
    }

    public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {
        width = Math.max(1, w);
        height = Math.max(1, h);
    }

    public void dispose(GLAutoDrawable d) {
    }

    public void display(GLAutoDrawable d) {
        GL2 gl = d.getGL().getGL2();
        List<GraphicComponent> list;
        synchronized (this) {
            for (GraphicComponent gc : removed) {
                gc.setGL(gl, glu);
                gc.onRemoveGraphicComponent();
            }
            removed.clear();
            list = new ArrayList<GraphicComponent>(components);
        }
        gl.glClearColor(background.getRed() / 255f, background.getGreen() / 255f, background.getBlue() / 255f, 1);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        BoundingBox box = getSceneBox();
        double dist = cameraDistance(box);
        double r = Math.max(box.getRadius(), 2);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(30, (double) width / height, Math.max(0.1, dist - 2 * r), dist + 2 * r);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_POSITION, new float[] {0.3f, 0.5f, 1, 0}, 0);
        gl.glTranslated(0, 0, -dist);
        gl.glMultMatrixd(rotation, 0);
        float[] c = box.getBoundingCenter();
        gl.glTranslated(-c[0], -c[1], -c[2]);
        // The plank boxes are compiled from vertex and normal arrays while the components draw.
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
        for (GraphicComponent gc : list) {
            gc.setGL(gl, glu);
            gc.draw();
        }
        for (GraphicComponent gc : list) {
            if (gc.hasTransparentPart()) {
                gc.drawTransparentPart();
            }
        }
        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
        if (labelType != null) {
            drawLabels(gl, list);
        }
    }

    /** Writes the labels of the components at their points, projected onto the screen. */
    private void drawLabels(GL2 gl, List<GraphicComponent> list) {
        double[] mv = new double[16], pr = new double[16], win = new double[3];
        int[] vp = new int[4];
        gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mv, 0);
        gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, pr, 0);
        gl.glGetIntegerv(GL2.GL_VIEWPORT, vp, 0);
        textRenderer.beginRendering(vp[2], vp[3]);
        for (GraphicComponent gc : list) {
            ComponentElement[] els = gc.getLabelInformation(labelType);
            for (int i = 0; i < els.length; i++) {
                float[] p = els[i].getCoordinates();
                if (p == null || els[i].getDescription() == null) {
                    continue;
                }
                glu.gluProject(p[0], p[1], p[2], mv, 0, pr, 0, vp, 0, win, 0);
                Color col = els[i].getColor() != null ? els[i].getColor() : Color.white;
                textRenderer.setColor(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f, 1);
                textRenderer.draw(els[i].getDescription(), (int) win[0] + 4, (int) win[1] + 4);
            }
        }
        textRenderer.endRendering();
    }

    private synchronized GraphicComponent controlled(String command) {
        for (int i = components.size() - 1; i >= 0; i--) {
            if (components.get(i).isControllable(command)) {
                return components.get(i);
            }
        }
        return null;
    }

    private class Mouse extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            lastX = e.getX();
            lastY = e.getY();
        }

        public void mouseDragged(MouseEvent e) {
            int dx = e.getX() - lastX, dy = e.getY() - lastY;
            lastX = e.getX();
            lastY = e.getY();
            boolean ctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
            GraphicComponent gc = controlled(ctrl ? "rotate" : "translate");
            if (gc == null) {
                if (dx != 0 || dy != 0) {
                    rotateScene(Math.sqrt(dx * dx + dy * dy) / 2.0, dy, dx, 0);
                }
                return;
            }
            if (ctrl) {
                float[] axis = toModel(dy, dx, 0);
                double len = Math.sqrt(dx * dx + dy * dy);
                if (len > 0) {
                    double ang = Math.toRadians(len / 2);
                    for (int i = 0; i < 3; i++) {
                        axis[i] *= ang / len;
                    }
                    gc.rotate(gc.getBoundingBox().getBoundingCenter().clone(), axis);
                }
            } else {
                double unit = 2 * cameraDistance(getSceneBox()) * Math.tan(Math.toRadians(15)) / height;
                gc.translate(toModel(dx * unit, -dy * unit, 0));
            }
            repaint();
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            GraphicComponent gc = controlled("resize");
            if (gc != null) {
                gc.resize(-e.getWheelRotation(), 0, 0);
            } else {
                zoom *= Math.pow(1.1, -e.getWheelRotation());
            }
            repaint();
        }
    }
}
