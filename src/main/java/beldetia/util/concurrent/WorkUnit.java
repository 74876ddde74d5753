package beldetia.util.concurrent;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;

import java.util.concurrent.Callable;

/**
 * One task of a {@link ConcurrentProcessor}: it is given an input, then called for the result. A
 * unit is reused for later inputs, but never runs two inputs at once.
 */
public interface WorkUnit extends Callable {

    void setInput(Object input) throws ExecutionException;

    Object call() throws Exception;
}
