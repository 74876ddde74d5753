package beldetia.marvin.space;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

/**
 * Base of the objects of a 3D scene. The engine hands each component the GL context
 * ({@link #setGL}), then calls {@link #draw()} for the opaque pass and
 * {@link #drawTransparentPart()} for the translucent one.
 */
public abstract class GraphicComponent {
    protected BoundingBox boundingBox = new BoundingBox();
    protected GL2 gl;
    protected GLU glu;
    protected boolean visible = true;
    /** An active component follows the mouse (see {@link #isControllable}). */
    protected boolean active = false;
    protected boolean selected = false;
    protected Color color = new Color(200, 200, 200);
    /** 1 low, 2 medium, 3 high. */
    protected int renderingQuality = 2;
    private final Map<String, String> drawProperties = new LinkedHashMap<String, String>();

    public abstract void draw();

    public void drawTransparentPart() {
    }

    public boolean hasTransparentPart() {
        return false;
    }

    public void setGL(GL2 gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    public void onRemoveGraphicComponent() {
    }

    public void setDrawProperty(String property, String value) throws Exception {
        storeDrawProperty(property, value);
    }

    protected void storeDrawProperty(String property, String value) {
        drawProperties.put(property, value);
    }

    public ComponentElement[] getLabelInformation(String type) {
        return new ComponentElement[0];
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public void setColor(Color c) {
        color = c;
    }

    /** Sets the component's color as the current GL color. */
    public void glColor() {
        gl.glColor3f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
    }

    /**
     * Tells whether a mouse command ("translate", "rotate", "resize") moves this component
     * rather than the scene.
     */
    public boolean isControllable(String command) {
        return false;
    }

    public void translate(float[] translation) {
        boundingBox.translate(translation);
    }

    public void rotate(float[] center, float[] axis) {
    }

    public void resize(double x, double y, double z) {
    }

    /**
     * Rotates a point in place about the line through center along axis, by the length of
     * axis in radians.
     */
    public void rotate(float[] point, float[] center, float[] axis) {
        double ang = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        if (ang == 0) {
            return;
        }
        double kx = axis[0] / ang, ky = axis[1] / ang, kz = axis[2] / ang;
        double px = point[0] - center[0], py = point[1] - center[1], pz = point[2] - center[2];
        double c = Math.cos(ang), s = Math.sin(ang);
        double dot = kx * px + ky * py + kz * pz;
        // Rodrigues: p cos + (k x p) sin + k (k.p)(1 - cos)
        double rx = px * c + (ky * pz - kz * py) * s + kx * dot * (1 - c);
        double ry = py * c + (kz * px - kx * pz) * s + ky * dot * (1 - c);
        double rz = pz * c + (kx * py - ky * px) * s + kz * dot * (1 - c);
        point[0] = (float) (rx + center[0]);
        point[1] = (float) (ry + center[1]);
        point[2] = (float) (rz + center[2]);
    }
}
