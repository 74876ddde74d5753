/*
 * Builds processors that read inputs on the caller's thread, pair each input with a work unit and
 * queue the tasks in a FIFO list, so results come back in input order. hasNext calls fill, which
 * tops the pending list up to width entries (at least one), and getNext takes the head and either
 * runs it inline or waits on its future. Work units are recycled through a concurrent free queue
 * that each task refills when it ends. A producer failure ends input and is thrown only after the
 * earlier results are drained.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

/**
 * Creates the processors: type 1 runs the work units on the shared pool, type 2 on the calling
 * thread. Both read inputs on the calling thread and return results in input order.
 */
public class ConcurrentProcessors {

    public static final int MULTI_THREADED = 1;
    public static final int SINGLE_THREADED = 2;

    public static ConcurrentProcessor create(int type, InputProducer producer, WorkUnitFactory factory) {
        if (type == MULTI_THREADED)
            return new Processor(producer, factory, 2 * Runtime.getRuntime().availableProcessors());
        if (type == SINGLE_THREADED)
            return new Processor(producer, factory, 0);
        throw new IllegalArgumentException("Unknown processor type: " + type);
    }

    private static class Processor implements ConcurrentProcessor {
        private InputProducer producer;
        private WorkUnitFactory factory;
        /** Most inputs running at once; 0 runs each unit on the calling thread. */
        private int width;
        /**
         * Concurrent because pool threads return units here while the calling thread polls.
         */
        private ConcurrentLinkedQueue freeUnits = new ConcurrentLinkedQueue();
        /**
         * Holds Task objects when width is 0 and Futures otherwise; only the calling thread
         * touches it.
         */
        private LinkedList pending = new LinkedList();
        /** What the producer threw; rethrown once the earlier results are handed back. */
        private Exception producerError = null;
        private boolean inputEnd = false;

        Processor(InputProducer producer, WorkUnitFactory factory, int width) {
            this.producer = producer;
            this.factory = factory;
            this.width = width;
        }

        public void start() {
        }

        private void fill() throws Exception {
            // Math.max keeps the single-threaded case at one pending task, so the next input is
            // read only after the previous result is taken.
            while (!inputEnd && pending.size() < Math.max(width, 1)) {
                Object input;
                try {
                    if (!producer.hasNext()) {
                        inputEnd = true;
                        return;
                    }
                    input = producer.getNext();
                } catch (Exception e) {
                    producerError = e;
                    inputEnd = true;
                    return;
                }
                WorkUnit unit = (WorkUnit)freeUnits.poll();
                if (unit == null)
                    unit = factory.createWorkUnit();
                Task task = new Task(unit, input);
                // In single-threaded mode the task is only queued here; it runs later in getNext
                // on the calling thread.
                if (width == 0)
                    pending.add(task);
                else
                    pending.add(WorkUnitManager.getInstance().getExecutor().submit(task));
            }
        }

        public boolean hasNext() throws Exception {
            fill();
            if (!pending.isEmpty())
                return true;
            // Reached only once no results are pending, so the stored error follows every earlier
            // result; clearing it makes a further call return false.
            if (producerError != null) {
                Exception e = producerError;
                producerError = null;
                throw e;
            }
            return false;
        }

        public Object getNext() throws Exception {
            if (!hasNext())
                throw new java.util.NoSuchElementException();
            Object head = pending.removeFirst();
            try {
                if (head instanceof Task)
                    return ((Task)head).call();
                return ((Future)head).get();
            } catch (java.util.concurrent.ExecutionException e) {
                throw new ExecutionException(e.getCause());
            } catch (ExecutionException e) {
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }

        public void cleanup() {
            // Submitted tasks are cancelled with interruption; queued inline tasks are dropped
            // without ever running.
            while (!pending.isEmpty()) {
                Object head = pending.removeFirst();
                if (head instanceof Future)
                    ((Future)head).cancel(true);
            }
        }

        private class Task implements Callable {
            private WorkUnit unit;
            private Object input;

            Task(WorkUnit unit, Object input) {
                this.unit = unit;
                this.input = input;
            }

            public Object call() throws Exception {
                try {
                    unit.setInput(input);
                    return unit.call();
                } finally {
                    // Runs whether the unit returns or throws, so a failed unit still goes back
                    // for reuse.
                    freeUnits.add(unit);
                }
            }
        }
    }
}
