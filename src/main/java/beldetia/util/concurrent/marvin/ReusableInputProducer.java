package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.LinkedList;

/**
 * Hands out objects from a pool that never runs dry: a free pooled object if there is one,
 * otherwise a new one from {@link #createInput()}. Objects come back with {@link #reuse(Object)},
 * possibly from another thread.
 */
public abstract class ReusableInputProducer implements InputProducer {

    private LinkedList free = new LinkedList();

    public ReusableInputProducer(Object[] pool) {
        for (int i = 0; i < pool.length; i++)
            free.add(pool[i]);
    }

    protected abstract Object createInput();

    public boolean hasNext() {
        return true;
    }

    public Object getNext() {
        synchronized (free) {
            if (!free.isEmpty())
                return free.removeFirst();
        }
        return createInput();
    }

    public void reuse(Object obj) {
        if (obj != null) {
            synchronized (free) {
                free.add(obj);
            }
        }
    }
}
