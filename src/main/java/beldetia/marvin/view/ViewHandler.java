package beldetia.marvin.view;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Connects a viewer panel to its record storage.
 */
public class ViewHandler
{
	private final MDocStorage storage = new MDocStorage();

	public MDocStorage getStorage()
	{
		return storage;
	}

	/**
	 * Waits until the panel has handled the events queued so far (e.g. repainting after a
	 * scroll), so that what it shows is up to date.
	 */
	public void waitForUpdate()
	{
		if (EventQueue.isDispatchThread())
			return;
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run()
				{
				}
			});
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
		}
	}
}
