/*
 * Button that opens its own popup menu just below itself each time it is pressed; callers fill the
 * menu through addPopupItem or getPopupMenu.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupButton extends JButton {

	private static final long serialVersionUID = 1L;
	private JPopupMenu popup;

	public PopupButton(String text, Icon icon) {
		super(text, icon);
		// Calls super directly because the overriding setIcon ignores every icon, so the icon
		// given to the constructor is always replaced by an ArrowIcon.
		super.setIcon(new ArrowIcon());
		setHorizontalTextPosition(LEFT);
		this.popup = new JPopupMenu();
		addActionListener(new TriggerHandler());
	}

	public PopupButton(Icon icon) {
		this(null, icon);
	}

	public PopupButton(String text) {
		this(text, null);
	}

	public PopupButton() {
		this(null, null);
	}

	public void setIcon(Icon icon) {
		/* Empty, so the arrow icon cannot be replaced. */
	}

	public void addPopupItem(JMenuItem menuItem) {
		getPopupMenu().add(menuItem);
	}

	public JPopupMenu getPopupMenu() {
		return this.popup;
	}

	private class TriggerHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Passing y = getHeight() places the menu's top-left corner at the button's
			// bottom-left corner.
			popup.show(PopupButton.this, 0, getHeight());
		}

	}

}
