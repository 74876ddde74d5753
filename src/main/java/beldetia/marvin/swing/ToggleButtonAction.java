package beldetia.marvin.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Action with a selected state, shown as a check box (or, in a group, a radio button).
 * The state is changed before {@link #doAction} runs.
 */
public class ToggleButtonAction extends MAction
{
	private static final long serialVersionUID = 1L;

	ToggleButtonActionGroup group = null;
	Object groupValue = null;

	public ToggleButtonAction(String name, String text)
	{
		super(name, text);
		putValue(SELECTED_KEY, Boolean.FALSE);
	}

	public boolean isSelected()
	{
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean b)
	{
		putValue(SELECTED_KEY, Boolean.valueOf(b));
		if (b && group != null)
			group.selected(this);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// a bound toggle button has already copied its new state into SELECTED_KEY
		boolean byButton = src instanceof AbstractButton && ((AbstractButton)src).getAction() == this
			&& ((AbstractButton)src).getModel() instanceof JToggleButton.ToggleButtonModel;
		if (group != null)
			setSelected(true);
		else if (!byButton)
			setSelected(!isSelected());
		else if (isSelected() != ((AbstractButton)src).isSelected())
			setSelected(((AbstractButton)src).isSelected());
		super.actionPerformed(e);
	}

	protected JMenuItem createMenuItem()
	{
		return group != null ? new ActionRadioButtonMenuItem(this) : new ActionCheckBoxMenuItem(this);
	}
}
