/*
 * Icon that paints nothing but reports a fixed width and height, so it can reserve blank space;
 * the shared NULL_ICON takes no space at all.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class NullIcon implements Icon {

	public static final Icon NULL_ICON = new NullIcon();

	private int width;
	private int height;

	/**
	 * A square icon: both sides take the one value.
	 */
	public NullIcon(int widthAndHeight) {
		this(widthAndHeight, widthAndHeight);
	}

	public NullIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public NullIcon() {
		this(0, 0);
	}

	public int getIconHeight() {
		return this.height;
	}

	public int getIconWidth() {
		return this.width;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	}

}
