/*
 * Walks the combination and permutation iterators for small sizes and compares the full sequence
 * with lexicographic order. It also checks exhaustion, the edge cases k=0 and k>n, and reset.
 */
package beldetia.math.discrete;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IteratorsTest {

    @Test
    public void combinationsInLexicographicOrder() {
        CombinationIterator it = new CombinationIterator(4, 2);
        StringBuilder sb = new StringBuilder();
        while (it.hasNext())
            sb.append(Arrays.toString(it.next()));
        assertEquals("[0, 1][0, 2][0, 3][1, 2][1, 3][2, 3]", sb.toString());
        try {
            it.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // Choosing 0 of 3 yields nothing, and asking for 3 of 2 is rejected by the constructor.
        assertFalse(new CombinationIterator(3, 0).hasNext());
        try {
            new CombinationIterator(2, 3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void permutationsInLexicographicOrder() {
        PermutationIterator it = new PermutationIterator(3);
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            int[] p = it.next();
            sb.append(p[0]).append(p[1]).append(p[2]).append(' ');
        }
        assertEquals("012 021 102 120 201 210 ", sb.toString());
        // reset starts again at the identity permutation.
        it.reset();
        assertArrayEquals(new int[] {0, 1, 2}, it.next());
        // n=0 yields no permutation at all.
        assertFalse(new PermutationIterator(0).hasNext());
    }
}
