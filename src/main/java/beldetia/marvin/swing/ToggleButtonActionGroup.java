package beldetia.marvin.swing;

import java.awt.Container;
import java.util.Vector;


/**
 * Mutually exclusive toggle actions, each standing for a value (a String or an Integer).
 */
public class ToggleButtonActionGroup
{
	private final Vector actions = new Vector();

	public ToggleButtonActionGroup()
	{
	}

	public ToggleButtonAction add(ToggleButtonAction a, Object value)
	{
		a.group = this;
		a.groupValue = value;
		actions.addElement(a);
		return a;
	}

	public int size()
	{
		return actions.size();
	}

	public ToggleButtonAction getAction(int i)
	{
		return (ToggleButtonAction)actions.elementAt(i);
	}

	void selected(ToggleButtonAction a)
	{
		for (int i=0; i<actions.size(); i++) {
			ToggleButtonAction b = getAction(i);
			if (b != a && b.isSelected())
				b.putValue(ToggleButtonAction.SELECTED_KEY, Boolean.FALSE);
		}
	}

	/**
	 * Selects the action standing for <code>value</code>.
	 *
	 * @throws IllegalArgumentException if no action has this value
	 */
	public void setValue(Object value)
	{
		for (int i=0; i<actions.size(); i++) {
			Object v = getAction(i).groupValue;
			if (v != null && (v.equals(value) ||
				(value != null && v.toString().equalsIgnoreCase(value.toString()))))
			{
				getAction(i).setSelected(true);
				return;
			}
		}
		throw new IllegalArgumentException("invalid value: "+value);
	}

	public Object getValue()
	{
		int i = getSelectedIndex();
		return i < 0 ? null : getAction(i).groupValue;
	}

	/**
	 * @param index -1 deselects all
	 */
	public void setSelectedIndex(int index)
	{
		if (index < 0) {
			for (int i=0; i<actions.size(); i++)
				getAction(i).putValue(ToggleButtonAction.SELECTED_KEY, Boolean.FALSE);
		} else
			getAction(index).setSelected(true);
	}

	public int getSelectedIndex()
	{
		for (int i=0; i<actions.size(); i++)
			if (getAction(i).isSelected())
				return i;
		return -1;
	}

	public void setEnabled(boolean b)
	{
		for (int i=0; i<actions.size(); i++)
			getAction(i).setEnabled(b);
	}

	public void addTo(Container c, int pos, int flags)
	{
		addTo(c, pos, flags, null);
	}

	/**
	 * Adds the actions' items to <code>c</code>.
	 *
	 * @param pos not used, the items are appended
	 */
	public void addTo(Container c, int pos, int flags, Object t)
	{
		for (int i=0; i<actions.size(); i++)
			getAction(i).addTo(c, flags, t);
	}
}
