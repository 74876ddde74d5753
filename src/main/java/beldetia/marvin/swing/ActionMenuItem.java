/*
 * Menu item taking its text, icon and enabled state from an action until removeFromAction unbinds
 * it.
 */
package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * JMenuItem bound to an action.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent
{
	private static final long serialVersionUID = 1L;

	public ActionMenuItem(Action a)
	{
		super(a);
	}

	public void removeFromAction()
	{
		setAction(null);
	}
}
