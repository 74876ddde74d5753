package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenu;

/**
 * Swing helpers: menus and buttons from resource bundles (labels may start with a
 * <code>'X'</code> mnemonic), and a color chooser dialog.
 */
public class SwingUtil
{
	public static JMenu createMenu(ResourceBundle res, String key)
	{
		return createMenu(res, key, true);
	}

	public static JMenu createMenu(ResourceBundle res, String key, boolean mnemonic)
	{
		JMenu m = new JMenu();
		initButton(m, res, key);
		if (!mnemonic)
			m.setMnemonic(0);
		return m;
	}

	/**
	 * Sets the text and mnemonic of <code>b</code> from the bundle entry <code>key</code>.
	 */
	public static void initButton(AbstractButton b, ResourceBundle res, String key)
	{
		String text = res.getString(key);
		if (text.length() > 3 && text.charAt(0) == '\'' && text.charAt(2) == '\'') {
			b.setMnemonic(Character.toUpperCase(text.charAt(1)));
			text = text.substring(3);
		}
		b.setText(text);
	}

	/**
	 * @return the chosen color, <code>null</code> if canceled
	 */
	public static Color showColorChooserDialog(Component parent, String title, Color initial, JColorChooser cp)
	{
		final Color[] result = new Color[1];
		final JColorChooser chooser = cp;
		chooser.setColor(initial);
		JDialog d = JColorChooser.createDialog(parent, title, true, chooser,
			new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					result[0] = chooser.getColor();
				}
			}, null);
		d.setVisible(true);
		d.dispose();
		return result[0];
	}
}
