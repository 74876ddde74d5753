/*
 * Radio button menu item taking its face and selected state from an action; removeFromAction
 * unbinds it through setAction(null).
 */
package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * JRadioButtonMenuItem bound to an action.
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements MActionComponent
{
	private static final long serialVersionUID = 1L;

	public ActionRadioButtonMenuItem(Action a)
	{
		super(a);
	}

	public void removeFromAction()
	{
		setAction(null);
	}
}
