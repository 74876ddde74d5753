/*
 * Checks that concurrent processors take inputs from a producer, run work units on threads and
 * return results in input order, even when later inputs finish first. The counting producer hands
 * out integers and can throw at one index. The squaring work unit sleeps longer for smaller inputs
 * to scramble completion order. drain starts a processor, collects its results and runs cleanup,
 * and the shared work-unit manager is shut down after each test.
 */
package beldetia.util.concurrent;

import static org.junit.Assert.*;

import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ConcurrentProcessorsTest {

    /** Counts 0..n-1, then fails if failAt >= 0. */
    private static InputProducer counter(final int n, final int failAt) {
        // hasNext throws once i reaches failAt, so with failAt = 5 inputs 0..4 are handed out
        // before the failure; -1 never matches.
        return new InputProducer() {
            int i = 0;
            public boolean hasNext() throws IOException {
                if (i == failAt)
                    throw new IOException("bad input " + i);
                return i < n;
            }
            public Object getNext() {
                return Integer.valueOf(i++);
            }
        };
    }

    /** Squares its input; early inputs sleep longest, so threads finish out of order. */
    private static final WorkUnitFactory SQUARE = new WorkUnitFactory() {
        public WorkUnit createWorkUnit() {
            return new WorkUnit() {
                int x;
                public void setInput(Object input) {
                    x = ((Integer)input).intValue();
                }
                public Object call() throws Exception {
                    // Input 0 sleeps 20 ms, input 19 sleeps 1 ms, and inputs of 20 or more do not
                    // sleep, so later inputs tend to finish first.
                    Thread.sleep(Math.max(0, 20 - x));
                    return Integer.valueOf(x * x);
                }
            };
        }
    };

    /**
     * cleanup runs in finally, so it also runs when hasNext or getNext throws and the exception
     * goes on to the test.
     */
    private static List drain(ConcurrentProcessor p, List out) throws Exception {
        p.start();
        try {
            while (p.hasNext())
                out.add(p.getNext());
        } finally {
            p.cleanup();
        }
        return out;
    }

    @After
    public void shutdown() {
        WorkUnitManager.getInstance().shutdownNow();
    }

    @Test
    public void bothTypesReturnResultsInInputOrder() throws Exception {
        // Processor types 1 and 2 are each run on 20 inputs, and result i must be i squared.
        for (int type = 1; type <= 2; type++) {
            List res = drain(ConcurrentProcessors.create(type, counter(20, -1), SQUARE), new ArrayList());
            assertEquals(20, res.size());
            for (int i = 0; i < 20; i++)
                assertEquals(Integer.valueOf(i * i), res.get(i));
        }
    }

    @Test
    public void producerErrorComesAfterEarlierResults() throws Exception {
        List res = new ArrayList();
        try {
            // The producer fails at input 5. The five results for 0..4 are delivered first, and
            // then the IOException reaches the caller with its message unchanged.
            drain(ConcurrentProcessors.create(1, counter(10, 5), SQUARE), res);
            fail("the read error must reach the caller");
        } catch (IOException e) {
            assertEquals("bad input 5", e.getMessage());
        }
        assertEquals(5, res.size());
    }
}
