package beldetia.marvin.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Toolkit helpers loaded by name: custom cursors and restoring minimized frames.
 */
public class U12 implements CallbackIface
{
	public U12()
	{
	}

	/**
	 * Verbs: <code>"createCursor"</code> with <code>Object[]{URL image (may be null), Component}</code>
	 * returns a Cursor (the default cursor if there is no image); <code>"unminimizeFrame"</code>
	 * with a Frame.
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("createCursor")) {
			Object[] a = (Object[])arg;
			URL url = (URL)a[0];
			if (url == null)
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			try {
				Toolkit tk = Toolkit.getDefaultToolkit();
				Image img = tk.getImage(url);
				Dimension d = tk.getBestCursorSize(32, 32);
				if (d.width == 0 || d.height == 0)
					return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
				return tk.createCustomCursor(img, new Point(d.width/2, d.height/2), url.getFile());
			} catch (Exception ex) {
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
		} else if (verb.equals("unminimizeFrame")) {
			Frame f = (Frame)arg;
			if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
				f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
		}
		return null;
	}
}
