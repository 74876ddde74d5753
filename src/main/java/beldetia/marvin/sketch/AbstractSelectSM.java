package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.event.InputEvent;

/**
 * Base of the selection tools. A press on an atom, bond or graphics object selects it (Shift adds
 * to the selection) and a drag then moves the selection; a press on empty space starts a new
 * selection shape, which the subclass sets up, and the drag grows it.
 */
public abstract class AbstractSelectSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /** The selection shape and the selecting helper. */
    protected transient SelectUtil selectUtil;
    private transient boolean moving;
    private transient boolean moved;

    public AbstractSelectSM(MolEditor editor) {
        super(editor);
        selectUtil = new SelectUtil(editor);
    }

    public AbstractSelectSM(AbstractSelectSM a) {
        super(a);
        selectUtil = new SelectUtil(a.editor);
    }

    /** Sets up the selection shape at the pointer. */
    protected abstract void beginSelection();

    /** @return whether a selection shape is being drawn */
    protected abstract boolean isSelecting();

    public boolean canPointToMObject() {
        return true;
    }

    public int buttonDown(boolean doubleclick, int modifiers) {
        boolean add = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        MolAtom a = editor.getPointedAtom();
        MolBond b = a == null ? editor.getPointedBond() : null;
        MObject o = a == null && b == null ? editor.getPointedObject() : null;
        moved = false;
        if (a != null || b != null || o != null) {
            boolean sel = a != null ? a.isSelected() : b != null ? b.isSelected() : o.isSelected();
            if (!sel) {
                if (!add)
                    editor.clearSelection();
                if (a != null)
                    a.setSelected(true);
                else if (b != null)
                    editor.selectBond(b, true);
                else
                    o.setSelected(true);
                editor.selectionChanged();
            }
            moving = true;
        } else {
            moving = false;
            if (!add)
                editor.clearSelection();
            beginSelection();
        }
        return 0;
    }

    public boolean pointerDrag(int rawModifiers) {
        if (moving) {
            moved |= editor.moveSelection();
            return true;
        }
        if (isSelecting()) {
            selectUtil.extend();
            return true;
        }
        return false;
    }

    public int buttonUp(int rawModifiers, boolean doubleclick) {
        boolean changed = moving && moved;
        moving = false;
        if (isSelecting())
            selectUtil.end();
        return changed ? 1 : 0;
    }
}
