package beldetia.marvin.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Action with a command name, a label that may carry a mnemonic (<code>'X'Label</code>),
 * extra action listeners, and helpers that add it to menus and tool bars.
 */
public class MAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	/** addTo flag: no mnemonic. */
	public static final int NO_MNEMONIC = 4;
	/** addTo flag: no accelerator shown. */
	public static final int NO_ACCELERATOR = 8;
	/** addTo flag: no icon. */
	public static final int NO_ICON = 32;

	/** Client property of the created components holding the <code>t</code> argument of addTo. */
	public static final String TARGET_KEY = "MAction.target";

	private transient Vector listeners = null;

	public MAction(String name, String text)
	{
		this(name, text, null);
	}

	public MAction(String name, String text, KeyStroke stroke)
	{
		putValue(ACTION_COMMAND_KEY, name);
		setText(text);
		if (stroke != null)
			putValue(ACCELERATOR_KEY, stroke);
	}

	/**
	 * Sets the label; a leading <code>'X'</code> gives the mnemonic.
	 */
	public void setText(String text)
	{
		if (text != null && text.length() > 3 && text.charAt(0) == '\'' && text.charAt(2) == '\'') {
			putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(text.charAt(1))));
			text = text.substring(3);
		}
		putValue(NAME, text);
	}

	public String getName()
	{
		return (String)getValue(ACTION_COMMAND_KEY);
	}

	public String getText()
	{
		return (String)getValue(NAME);
	}

	public void actionPerformed(ActionEvent e)
	{
		doAction(e);
		fireActionPerformed(e);
	}

	/**
	 * The action's own work; the default does nothing.
	 */
	protected void doAction(ActionEvent e)
	{
	}

	protected void fireActionPerformed(ActionEvent e)
	{
		if (listeners == null)
			return;
		ActionEvent e2 = new ActionEvent(e.getSource(), e.getID(), getName(), e.getWhen(), e.getModifiers());
		Object[] ls = listeners.toArray();
		for (int i=0; i<ls.length; i++)
			((ActionListener)ls[i]).actionPerformed(e2);
	}

	public void addActionListener(ActionListener l)
	{
		if (listeners == null)
			listeners = new Vector();
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void removeActionListener(ActionListener l)
	{
		if (listeners != null)
			listeners.removeElement(l);
	}

	public AbstractButton addTo(Container c)
	{
		return addTo(c, 0, null);
	}

	public AbstractButton addTo(Container c, int flags)
	{
		return addTo(c, flags, null);
	}

	/**
	 * Adds a menu item (menus, popups) or a button (other containers) to <code>c</code>.
	 *
	 * @param flags NO_MNEMONIC | NO_ACCELERATOR | NO_ICON (44 for popups)
	 * @param t stored as the component's client property {@link #TARGET_KEY}
	 */
	public AbstractButton addTo(Container c, int flags, Object t)
	{
		AbstractButton b;
		if (c instanceof JMenu || c instanceof JPopupMenu)
			b = createMenuItem();
		else {
			b = new JButton(this);
			if (c instanceof JToolBar && getValue(SMALL_ICON) != null)
				b.setHideActionText(true);
			b.setFocusable(false);
		}
		if ((flags & NO_MNEMONIC) != 0)
			b.setMnemonic(0);
		if ((flags & NO_ACCELERATOR) != 0 && b instanceof JMenuItem && !(b instanceof JMenu))
			((JMenuItem)b).setAccelerator(null);
		if ((flags & NO_ICON) != 0 && b instanceof JMenuItem)
			b.setIcon(null);
		if (t != null)
			b.putClientProperty(TARGET_KEY, t);
		c.add(b);
		return b;
	}

	protected JMenuItem createMenuItem()
	{
		return new ActionMenuItem(this);
	}
}
