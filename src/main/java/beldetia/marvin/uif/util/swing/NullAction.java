/*
 * Swing action whose actionPerformed does nothing, so it only carries a name and optional icon for
 * a menu item or button.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class NullAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	
	public NullAction() {
		super();
	}

	public NullAction(String name) {
		super(name);
	}

	public NullAction(String name, Icon icon) {
		super(name, icon);
	}

	public void actionPerformed(ActionEvent e) {
	}

}
