package beldetia.marvin.view.modules;

import beldetia.marvin.util.MarvinModule;

/**
 * Stand-in for the browser's JavaScript bridge of the applet (no browser host here): it reports
 * that the platform lacks it.
 */
public class JavaScripter extends MarvinModule
{
	/**
	 * @param arg the applet (accepted) or a script command (refused)
	 * @throws UnsupportedOperationException for a command
	 */
	public Object modfunc(Object arg)
	{
		if (arg instanceof String)
			throw new UnsupportedOperationException("No browser JavaScript bridge is available: "+arg);
		return null;
	}
}
