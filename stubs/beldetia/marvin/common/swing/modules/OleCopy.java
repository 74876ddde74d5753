package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

/**
 * Stand-in for the Windows OLE clipboard bridge (a native host that can't be had here): it
 * reports that the platform lacks OLE.
 */
public class OleCopy implements CallbackIface
{
	/**
	 * Verbs: oleFromClipboard (always <code>null</code>: nothing to paste), oleToClipboard
	 * (throws UnsupportedOperationException).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("oleToClipboard"))
			throw new UnsupportedOperationException("OLE copy is not available on this platform");
		return null;
	}
}
