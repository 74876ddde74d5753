package beldetia.marvin.sketch.swing;

import java.util.EventObject;

/**
 * Tells the sketcher's actions that the editor changed.
 */
public class SketchChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** The document or the selection changed: enablement is to be recomputed. */
    public static final int STATE = 0;

    private final int type;

    public SketchChangeEvent(Object source, int type) {
        super(source != null ? source : SketchChangeEvent.class);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
