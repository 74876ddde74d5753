/*
 * Checks the sketcher's History with documents of n unbonded carbons, so each entry is recognised
 * by its atom count. The tests cover back and forward returning copies rather than the stored
 * objects, a new entry after back cutting off redo, and a capacity of 2 losing the oldest of three
 * entries.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.*;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The undo buffer: clones in and out, redo cut by a new entry, the oldest dropped when full.
 */
public class HistoryTest {

    /**
     * n unbonded carbon atoms; the count is the only feature the tests read back.
     */
    private static MDocument doc(int atoms) {
        Molecule m = new Molecule();
        for (int i = 0; i < atoms; i++)
            m.add(new MolAtom(6));
        return new MDocument(m);
    }

    @Test
    public void undoRedoGiveCopies() {
        History h = new History();
        MDocument d1 = doc(1);
        // The later arguments are left null and 0 in every call here.
        h.historize(d1, null, 0);
        h.historize(doc(2), null, 0);
        assertTrue(h.isUndoable());
        // back gives the entry before the last one, as an object distinct from the document that
        // was stored.
        MDocument back = h.back();
        assertEquals(1, back.getMainMoleculeGraph().getAtomCount());
        assertNotSame(d1, back);
        assertTrue(h.isRedoable());
        assertEquals(2, h.forward().getMainMoleculeGraph().getAtomCount());
        h.back();
        // After one back, a new entry replaces the redo range, so the current molecule is the
        // 3-atom one.
        h.historize(doc(3), null, 0);
        assertFalse("a new entry ends the redo range", h.isRedoable());
        assertEquals(3, h.getMolecule().getAtomCount());
    }

    @Test
    public void fullBufferDropsOldestAndClearForgetsIt() {
        History h = new History();
        // With capacity 2 and three entries the 1-atom entry is dropped: one back reaches the
        // 2-atom entry and no further undo remains.
        h.setCapacity(2);
        h.historize(doc(1), null, 0);
        h.historize(doc(2), null, 0);
        h.historize(doc(3), null, 0);
        assertEquals(2, h.back().getMainMoleculeGraph().getAtomCount());
        assertFalse(h.isUndoable());
        h.clear();
        // After clear, no document is held and hasChanged is false.
        assertFalse("no change since clear, although the buffer overflowed", h.hasChanged());
        assertNull(h.getDocument());
    }
}
