/*
 * Check box menu item built from an action; removeFromAction unbinds it so it stops following the
 * action's values.
 */
package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * JCheckBoxMenuItem bound to an action.
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements MActionComponent
{
	private static final long serialVersionUID = 1L;

	public ActionCheckBoxMenuItem(Action a)
	{
		super(a);
	}

	public void removeFromAction()
	{
		setAction(null);
	}
}
