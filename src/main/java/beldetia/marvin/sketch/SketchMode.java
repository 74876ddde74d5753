package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * A tool of the editor. The editor passes it the pointer events; the tool reads the pointer
 * position from the editor and edits through it. The default tool does nothing.
 */
public class SketchMode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** The editor the tool works on. */
    protected transient MolEditor editor;

    public SketchMode() {
    }

    public SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    public SketchMode(SketchMode m) {
        this.editor = m.editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    void setEditor(MolEditor e) {
        editor = e;
    }

    /**
     * @return the structure this tool puts down, <code>null</code> if it puts down nothing
     */
    public Molecule getMol() {
        return null;
    }

    /**
     * @return whether the tool works on graphics objects (so the editor points them)
     */
    public boolean canPointToMObject() {
        return false;
    }

    /**
     * @return whether the other tool holds the same object as this one
     */
    public boolean containedObjectEquals(SketchMode other) {
        return false;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Called when a mouse button is pressed.
     *
     * @return 1 if the document was changed, else 0
     */
    public int buttonDown(boolean doubleclick, int modifiers) {
        return 0;
    }

    /**
     * Called when the mouse button is released.
     *
     * @return 1 if the document was changed, else 0
     */
    public int buttonUp(int rawModifiers, boolean doubleclick) {
        return 0;
    }

    /**
     * Called when the pointer moves with no button down.
     *
     * @return whether a repaint is needed
     */
    public boolean pointerMove(int rawModifiers) {
        return false;
    }

    /**
     * Called when the pointer is dragged.
     *
     * @return whether a repaint is needed
     */
    public boolean pointerDrag(int rawModifiers) {
        return false;
    }

    /**
     * @return <code>true</code> if a drag puts down a copy of {@link #getMol()} (the editor does
     * it) instead of being handled by {@link #pointerDrag(int)}
     */
    public boolean pointerCopyDrag(int rawModifiers) {
        return false;
    }
}
