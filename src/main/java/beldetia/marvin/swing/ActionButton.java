package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that runs an action and shows its name, without its accelerator.
 */
public class ActionButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public ActionButton(Action a)
	{
		super(a);
	}
}
