package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A text box of a document. Part of its text may be selected (in the editor), and the
 * selected part is what copying takes.
 */
public class MTextBox extends MObject {
    private static final long serialVersionUID = 1L;

    private String text = "";
    private int selectionStart = 0;
    private int selectionEnd = 0;
    /** The top left corner (in the editor), <code>null</code> if not placed. */
    private MPoint corner;

    public MTextBox() {
        super(null, null, null);
    }

    protected MTextBox(MTextBox t) {
        super(t);
        text = t.text;
        selectionStart = t.selectionStart;
        selectionEnd = t.selectionEnd;
        corner = t.corner != null ? (MPoint) t.corner.clone() : null;
    }

    public void setCorner(MPoint p) {
        corner = p;
    }

    public int getPointCount() {
        return corner != null ? 1 : 0;
    }

    public MPoint getPoint(int i) {
        if (corner == null || i != 0)
            throw new ArrayIndexOutOfBoundsException(i);
        return corner;
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s == null ? "" : s;
        setSelection(0, 0);
    }

    /** Selects the characters from start (inclusive) to end (exclusive). */
    public void setSelection(int start, int end) {
        selectionStart = Math.max(0, Math.min(start, text.length()));
        selectionEnd = Math.max(selectionStart, Math.min(end, text.length()));
    }

    /** The selected text; the whole text if the box is selected as an object without a text range. */
    public String getSelectedString() {
        if (selectionEnd > selectionStart)
            return text.substring(selectionStart, selectionEnd);
        return isSelected() ? text : "";
    }

    public boolean hasSelection() {
        return super.hasSelection() || selectionEnd > selectionStart;
    }

    public Object clone() {
        return new MTextBox(this);
    }
}
