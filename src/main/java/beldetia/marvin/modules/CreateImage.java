package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Creates an offscreen image to draw into.
 */
public class CreateImage implements CallbackIface
{
	/**
	 * @param verb not used
	 * @param arg <code>Object[]{Dimension size, Integer background RGB}</code>
	 * @return an RGB image of that size filled with the background
	 */
	public Object callback(String verb, Object arg)
	{
		Object[] a = (Object[])arg;
		Dimension d = (Dimension)a[0];
		BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(((Integer)a[1]).intValue()));
		g.fillRect(0, 0, d.width, d.height);
		g.dispose();
		return img;
	}
}
