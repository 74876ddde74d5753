package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.io.Serializable;

/**
 * Fixed-capacity undo/redo buffer of cloned documents. Corner position and autohydrogenize mode
 * for an entry are kept in parallel arrays at the same index. molHistCur is the current entry and
 * molHistMax the last redoable entry; -1 in both means the history is empty.
 */
public class History implements Serializable {

    /** History. */
    private MDocument[] molHist;
    /** History. */
    private Point[] cornerHist;
    /** A saját history-ja a molHistnek, az értéke 0 vagy 1 kell legyen, ha nem a MinimizationManager
     *  változtatta. Negatív szám esetén nem változtatja. */
    private int[] autoHydrogenizeHist;
    /** History length, current and maximum position. */
    private int molHistLen, molHistCur, molHistMax;

    private boolean historyOverflow = false;

    /**
     * Creates an instance with history capacity 100.
     */
    History() {
        molHistLen = 100;
        // -1 marks an empty history, so hasChanged() is false and getDocument() returns null.
        molHistMax = molHistCur = -1;
        molHist = new MDocument[molHistLen];
        cornerHist = new Point[molHistLen];
        autoHydrogenizeHist = new int[molHistLen];
    }

    /**
     * Gets the (maximum) length of the history buffer.
     * @return buffer length
     */
    public int getCapacity() { return molHistLen; }

    /**
     * Sets the length of the history buffer.
     * @param len buffer length
     */
    public void setCapacity(final int len) {
        molHistLen = len;
        // Resizing drops every entry and resets both positions to empty.
        molHistMax = molHistCur = -1;
        molHist = new MDocument[molHistLen];
        cornerHist = new Point[molHistLen];
        autoHydrogenizeHist = new int[molHistLen];
    }

    /**
     * Clears the history.
     */
    public void clear() { setCapacity(getCapacity()); historyOverflow = false; }

    /**
     * Gets whether the history has changed.
     * @return <code>true</code> if there has been a change since
     * the creation of the history or last call to #clear()
     */
    public boolean hasChanged() {
        return molHistCur >= 0 || historyOverflow;
    }

    /**
     * Gets whether the history is undoable.
     * @return undoable flag
     */
    public boolean isUndoable() { return molHistCur > 0; }

    /**
     * Gets whether the history is redoable.
     * @return redoable flag
     */
    public synchronized boolean isRedoable() { return molHistCur < molHistMax; }

    /**
     * Pulls one step back from the history list.
     * @return next former document in the history
     */
    MDocument back() {
        // The stored entry is cloned, so edits to the returned document leave the history
        // unchanged.
        return molHist.length != 0 ? molHist[--molHistCur].cloneDocument() : null;
    }

    /**
     * Pulls one step forward from the history list.
     * @return next later document in the history
     */
    MDocument forward() {
        return molHist.length != 0 ? molHist[++molHistCur].cloneDocument() : null;
    }

    /**
     * Saves (clones) a doc into the history instance.
     * Both <tt>doc</tt> and the corresponding mol history items are to be kept as
     * separate copies. Take care of the following instructions whenever history-related
     * code is to be modified:
     * <ul>
     * <li> The history list is meant to be processed using the #back() and #forward()
     * methods only
     * <li> <tt>historize()</tt> must not be called when no molecule change is made,
     * otherwise the history becomes clogged with identical documents
     * </ul>
     * When the history is full, the oldest entry is dropped.
     * @param doc a doc to put into the history list
     * @param corner corner position in the frame
     * @param autoHydMode autohydrogenize mode
     */
    void historize(final MDocument doc, final Point corner, final int autoHydMode) {
        // With zero capacity nothing is stored and both positions stay at -1.
        if (molHist.length == 0) {
            molHistCur = molHistMax = -1;
            return;
        }

        // When the current entry and the new document are both empty, the new one overwrites the
        // current one instead of stacking another empty entry. Index 0 is never overwritten this
        // way.
        if (molHistCur > 0 && molHist[molHistCur].isEmpty() && doc.isEmpty())
            --molHistCur;

        int len = molHist.length;
        // While there is room, the entry goes right after the cursor, replacing whatever redo
        // entries followed it.
        if (molHistCur < len - 1) {
            molHist[++molHistCur] = doc.cloneDocument();
            cornerHist[molHistCur] = corner;
            autoHydrogenizeHist[molHistCur] = autoHydMode;
        } else {
            // When full, all three arrays shift left by one, dropping the oldest entry, and the
            // new one takes the last slot. With capacity 100 and cursor 99, entry 0 is lost, the
            // new document lands at 99 and the cursor stays at 99.
            System.arraycopy(molHist, 1, molHist, 0, len - 1);
            molHist[len - 1] = doc.cloneDocument();
            System.arraycopy(cornerHist, 1, cornerHist, 0, len - 1);
            cornerHist[len - 1] = corner;
            System.arraycopy(autoHydrogenizeHist, 1, autoHydrogenizeHist, 0, len - 1);
            autoHydrogenizeHist[len - 1] = autoHydMode;
            historyOverflow = true;
        }
        // Any new entry ends the redo range at the cursor.
        molHistMax = molHistCur;
    }

    /**
    * Removes the last element from history.
    * Should be called only when the same doc is to be added once again to show that
    * there is no state change, only coordinate change.
    */
    void unhistorize() { if (molHistCur > 0) --molHistCur; }

    /**
    * Takes care for multiple-step undo which does not disturb redo.
    * @param steppedBack number of steps back (must be greater than 0, <tt>1</tt> means
    * one step backwards)
    * @return doc corresponding to #steppedBack steps backwards, or <tt>null</tt> if
    * [#molHistCur < #steppedBack]
    */
    MDocument getPreviousDocument(final int steppedBack) {
        // Returns the stored entry itself, not a clone. With cursor 5 and steppedBack 2, index 3
        // is returned.
        return molHist.length != 0 && molHistCur >= steppedBack ?
            molHist[molHistCur - steppedBack] : null;
    }

    /**
     * Gets the current document.
     * @return the current document, <tt>null</tt> if there is no document
     */
    MDocument getDocument() {
        return molHist.length != 0 && molHistCur >= 0 ? molHist[molHistCur] : null;
    }

    /**
     * Gets the current molecule.
     * @return the current molecule, <tt>null</tt> if there is no molecule
    */
    Molecule getMolecule() {
        MDocument doc = getDocument();
        return doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
    }

    /**
     * Gets the corner position.
     * @return corner position
     */
    Point getCorner() { return molHistCur >= 0 ? cornerHist[molHistCur] : null; }

    /**
     * Sets the corner position.
     * @param p corner position
     */
    void setCorner(final Point p) {
        if (molHistCur >= 0) cornerHist[molHistCur] = p;
    }

    /**
     * Gets the hydrogen mode.
     * @return hydrogen mode
     */
    int getAutoHydrogenize() { return autoHydrogenizeHist[molHistCur]; }

    /**
     * Sets the hydrogen mode.
     * @param v hydrogen mode
     */
    void setAutoHydrogenize(final int v) { autoHydrogenizeHist[molHistCur] = v; }
}
