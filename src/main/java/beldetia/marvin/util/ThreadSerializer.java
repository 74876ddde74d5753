package beldetia.marvin.util;

import java.util.LinkedList;

/**
 * Runs tasks one after the other, in the order they were enqueued, on one background thread
 * that lives while there is work.
 */
public class ThreadSerializer implements Runnable
{
	private final LinkedList queue = new LinkedList();
	private Thread thread = null;

	/**
	 * @param task the task
	 * @param key what the task is about (e.g. a record index), shown in the thread's name
	 * @param arg not used
	 */
	public synchronized void enqueue(Runnable task, int key, Object arg)
	{
		queue.addLast(task);
		if (thread == null) {
			thread = new Thread(this, "ThreadSerializer "+key);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run()
	{
		while (true) {
			Runnable r;
			synchronized (this) {
				if (queue.isEmpty()) {
					thread = null;
					return;
				}
				r = (Runnable)queue.removeFirst();
			}
			try {
				r.run();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}
}
