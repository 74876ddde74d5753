package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the thread pool shared by the concurrent processors. After {@link #shutdownNow()} the next
 * request starts a new pool.
 */
public class WorkUnitManager {

    private static final WorkUnitManager instance = new WorkUnitManager();

    private ExecutorService executor = null;

    private WorkUnitManager() {
    }

    public static WorkUnitManager getInstance() {
        return instance;
    }

    /**
     * The pool's threads are daemon threads, so a program that forgets the shutdown can still exit.
     */
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "workunit");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    /** Stops the pool's threads, interrupting running work units. */
    public synchronized void shutdownNow() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
