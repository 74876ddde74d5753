/*
 * Reports errors and warnings by printing them to standard error and, unless the graphics
 * environment is headless, showing a message dialog over the parent component. The two error
 * methods and firewallError build the message text, and every public method ends in show. show
 * puts the dialog on the event dispatch thread.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Shows errors and warnings in message dialogs over a component, and prints the stack trace.
 * The hourglass handler is not needed by the dialogs.
 */
public class SwingErrorDisplay implements ErrorDisplay
{
	private final Component parent;
	private final JApplet applet;

	public SwingErrorDisplay(Component parent, JApplet applet, HourglassHandler hourglass)
	{
		this.parent = parent;
		this.applet = applet;
	}

	public void error(Throwable t)
	{
		error(null, t);
	}

	/**
	 * @param msg the message, the throwable's text if <code>null</code>
	 */
	public void error(String msg, Throwable t)
	{
		if (t != null)
			t.printStackTrace();
		// A null msg becomes the throwable's toString, or "Unknown error" when both are null;
		// otherwise the throwable's message is added on a new line unless msg already contains it,
		// so "Cannot save x" with cause "disk full" shows as two lines.
		if (msg == null)
			msg = t != null ? t.toString() : "Unknown error";
		else if (t != null && t.getMessage() != null && msg.indexOf(t.getMessage()) < 0)
			msg = msg+"\n"+t.getMessage();
		show(msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void firewallError(SecurityException ex, String msg)
	{
		ex.printStackTrace();
		// An applet only changes the wording: the text then ends in "of the browser".
		String s = "Operation not allowed by the security settings"+(applet != null ? " of the browser" : "");
		if (msg != null)
			s = msg+"\n"+s;
		show(s+"\n"+ex.getMessage(), "Security Error", JOptionPane.ERROR_MESSAGE);
	}

	public void warning(String title, String msg)
	{
		show(msg, title, JOptionPane.WARNING_MESSAGE);
	}

	private void show(final String msg, final String title, final int type)
	{
		System.err.println(title+": "+msg);
		// When headless, the line on standard error is the only output, since no dialog can be
		// shown.
		if (java.awt.GraphicsEnvironment.isHeadless())
			return;
		Runnable r = new Runnable() {
			public void run()
			{
				JOptionPane.showMessageDialog(parent, msg, title, type);
			}
		};
		// On the dispatch thread the dialog runs at once; from any other thread it is queued, so
		// Swing is touched only on the dispatch thread.
		if (EventQueue.isDispatchThread())
			r.run();
		else
			EventQueue.invokeLater(r);
	}
}
