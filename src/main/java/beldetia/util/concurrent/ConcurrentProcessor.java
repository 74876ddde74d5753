package beldetia.util.concurrent;

/**
 * Runs work units over the inputs of a producer and hands back their results in input order.
 */
public interface ConcurrentProcessor {

    void start();

    /**
     * @throws Exception what the producer threw, after the results of the earlier inputs
     */
    boolean hasNext() throws Exception;

    /**
     * @return the next result, in input order
     * @throws Exception what the producer threw, or an ExecutionException holding what a work unit threw
     */
    Object getNext() throws Exception;

    /** Cancels the work still running. */
    void cleanup();
}
