package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JScrollBar;

/**
 * Base of the print modules: prints what a panel shows, scaled to the page.
 */
public abstract class Print implements Printable, Runnable, WindowListener
{
	protected MolPanel molPanel = null;

	/**
	 * Prints one page.
	 *
	 * @return {@link Printable#PAGE_EXISTS} or {@link Printable#NO_SUCH_PAGE}
	 */
	public abstract int print(Graphics2D g, PageFormat pf, int pageIndex);

	public int print(Graphics g, PageFormat pf, int pageIndex)
	{
		return print((Graphics2D)g, pf, pageIndex);
	}

	/**
	 * Tells that printing is not allowed here.
	 */
	protected void showWarning()
	{
		molPanel.getErrorDisplay().warning("Print", "Printing is not allowed.");
	}

	/**
	 * Draws the panel's visible components (scroll bars left out) scaled to fit the page.
	 *
	 * @param page the printable size
	 * @param offs the top left corner of the printable area
	 */
	protected void printVisibleComponents(Graphics2D g, Dimension page, Dimension offs)
	{
		Dimension d = molPanel.getSize();
		double s = Math.min(1, Math.min((double)page.width/Math.max(1, d.width),
			(double)page.height/Math.max(1, d.height)));
		AffineTransform old = g.getTransform();
		g.translate(offs.width, offs.height);
		g.scale(s, s);
		Component[] cs = molPanel.getComponents();
		for (int i=0; i<cs.length; i++)
			if (cs[i].isVisible() && !(cs[i] instanceof JScrollBar)) {
				Graphics2D g2 = (Graphics2D)g.create(cs[i].getX(), cs[i].getY(),
					cs[i].getWidth(), cs[i].getHeight());
				cs[i].printAll(g2);
				g2.dispose();
			}
		g.setTransform(old);
	}

	/**
	 * Prints (the module's "print" verb), e.g. on a thread of its own.
	 */
	public void run()
	{
		((CallbackIface)this).callback("print", null);
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}
}
