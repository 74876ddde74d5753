package beldetia.util.concurrent;

/**
 * Supplies the inputs of a {@link ConcurrentProcessor}; called from one thread only.
 */
public interface InputProducer {

    boolean hasNext() throws Exception;

    Object getNext() throws Exception;
}
