package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a panel replaces the menu bar of its window.
 */
public interface MenuBarChangeListener
{
	void menuBarChanged(JMenuBar menuBar);
}
