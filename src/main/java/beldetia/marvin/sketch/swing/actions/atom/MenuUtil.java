/*
 * Fills a menu's popup with one radio item per action, placed in a GridBagLayout grid column by
 * column with no column taller than maxRowCount. An empty list instead gives a single disabled
 * placeholder labelled from the class's resource bundle. The popup is cleared first, so fill can
 * run again each time the menu opens.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.uif.util.swing.ToggleButtonBinding;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

class MenuUtil {

	private static ResourceBundle bundle = ResourceBundle.getBundle(MenuUtil.class.getName());

	private MenuUtil() {
	}

	public static void fill(JMenu menu, List items, int maxRowCount) {		
		// clear menu properties and remove components
		JPopupMenu popup = menu.getPopupMenu();
		popup.removeAll();
		// Clearing the cached size properties makes the popup measure the new items instead of
		// reusing widths from earlier contents.
		removeMenuProperties(popup);
		// check possible empty state
		if (items.size() == 0) {
			fillEmpty(menu);
			return;
		}
		GridBagLayout layout = new GridBagLayout();
		popup.setLayout(layout);
		// calculate menu size
		int colCount = (items.size() + maxRowCount - 1) / maxRowCount;
		int rowCount = (items.size() + colCount - 1) / colCount;
		// items are laid out column by column; null entries become hidden items
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 0.0d;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridx = 0;
		constraints.gridy = 0;
		for (int j = 0; j < items.size(); ++j) {
			Action action = (Action)items.get(j);
			if (action != null) {
				JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
				ToggleButtonBinding.bind(menuItem, action);
				// GridBagLayout copies the constraints when they are registered, so the same
				// object can keep moving for the next item.
				layout.addLayoutComponent(menuItem, constraints);
				menu.add(menuItem);
			} else {
				// A null entry still takes a grid slot, since the position advances below, leaving
				// an empty cell in its column.
				JMenuItem menuItem = new JMenuItem();
				menuItem.setVisible(false);
				menu.add(menuItem);
			}
			if (constraints.gridy < rowCount - 1) {
				constraints.gridy += 1;
			} else {
				constraints.gridy = 0;
				constraints.gridx += 1;
			}
		}
		// Revalidating and repainting lets a popup that is already showing pick up the rebuilt
		// items.
		popup.revalidate();
		popup.repaint();
	}

	private static void fillEmpty(JMenu menu) {
		JMenuItem emptyMenuItem = new JMenuItem(bundle.getString("emptyLabel"));
		emptyMenuItem.setEnabled(false);
		JPopupMenu popup = menu.getPopupMenu();
		popup.add(emptyMenuItem);
	}

	/**
	 * Remove MenuItemLayoutHelper properties of the popup menu.
	 */
	private static void removeMenuProperties(JPopupMenu popup) {
		popup.putClientProperty("maxArrowIconWidth", null);
		popup.putClientProperty("maxCheckIconWidth", null);
		popup.putClientProperty("maxIconWidth", null);
		popup.putClientProperty("maxTextWidth", null);
		popup.putClientProperty("maxAccWidth", null);
		popup.putClientProperty(MAX_ICON_OFFSET, null);
		popup.putClientProperty(MAX_TEXT_OFFSET, null);
	}

	private static final String MAX_ARROW_ICON_WIDTH = "maxArrowIconWidth";
	private static final String MAX_CHECK_ICON_WIDTH = "maxCheckIconWidth";
	private static final String MAX_ICON_WIDTH = "maxIconWidth";
	private static final String MAX_TEXT_WIDTH = "maxTextWidth";
	private static final String MAX_ACC_WIDTH = "maxAccWidth";
	private static final StringBuffer MAX_ICON_OFFSET = new StringBuffer("maxIconOffset");
	private static final StringBuffer MAX_TEXT_OFFSET = new StringBuffer("maxTextOffset");
}
