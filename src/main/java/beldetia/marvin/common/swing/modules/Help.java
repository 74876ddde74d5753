/*
 * A help window that shows an HTML page and follows activated links in the same pane. The frame
 * and pane are built on the first showURL with a non-null URL and then reused. Each request loads
 * the page and asks the panel to show the frame. A missing URL and load failures are reported
 * through the panel's error display.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The help window: an HTML page viewer that follows links.
 */
public class Help implements CallbackIface
{
	private MolPanel molPanel = null;
	private JFrame frame = null;
	private JEditorPane pane = null;

	/**
	 * Verbs: setMolPanel, showURL (URL).
	 */
	public Object callback(String verb, Object arg)
	{
		if (verb.equals("setMolPanel"))
			molPanel = (MolPanel)arg;
		else if (verb.equals("showURL"))
			showURL((URL)arg);
		return null;
	}

	private void showURL(URL url)
	{
		if (url == null) {
			molPanel.getErrorDisplay().warning("Help", "No help page is available.");
			return;
		}
		// Built once, so later requests reuse the same window and pane.
		if (frame == null) {
			frame = new JFrame("Help");
			pane = new JEditorPane();
			pane.setEditable(false);
			pane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					// Only clicks load a page; hover enter and exit events are ignored.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						open(e.getURL());
				}
			});
			JScrollPane sp = new JScrollPane(pane);
			sp.setPreferredSize(new Dimension(560, 480));
			frame.getContentPane().add(sp);
			frame.pack();
		}
		open(url);
		molPanel.showWindow(frame);
	}

	private void open(URL url)
	{
		try {
			pane.setPage(url);
		} catch (IOException ex) {
			molPanel.getErrorDisplay().error("Cannot show "+url, ex);
		}
	}
}
