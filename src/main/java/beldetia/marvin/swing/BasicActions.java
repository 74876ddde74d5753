package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Actions common to the windows: closing a window with Escape.
 */
public class BasicActions
{
	/**
	 * Receiver of the copy and paste commands.
	 */
	public interface CCCPListener
	{
		void doCopy();
		void doPaste();
	}

	private final MAction windowCloseAction;

	public BasicActions()
	{
		windowCloseAction = new MAction("close", "Close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)) {
			private static final long serialVersionUID = 1L;

			protected void doAction(ActionEvent e)
			{
				Object src = e.getSource();
				Window w = src instanceof Component ?
					SwingUtilities.getWindowAncestor((Component)src) : null;
				if (src instanceof Window)
					w = (Window)src;
				if (w != null)
					w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		};
	}

	public Action getWindowCloseAction()
	{
		return windowCloseAction;
	}

	/**
	 * Binds Escape to closing <code>dialog</code>.
	 *
	 * @param c the component whose key bindings are used (in its window), the dialog's root pane
	 * if <code>null</code>
	 */
	public void addWindowCloseAction(final JDialog dialog, Component c)
	{
		JComponent jc = c instanceof JComponent ? (JComponent)c : dialog.getRootPane();
		Object name = windowCloseAction.getValue(Action.ACTION_COMMAND_KEY);
		jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			(KeyStroke)windowCloseAction.getValue(Action.ACCELERATOR_KEY), name);
		jc.getActionMap().put(name, new javax.swing.AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				windowCloseAction.actionPerformed(new ActionEvent(dialog, e.getID(), e.getActionCommand()));
			}
		});
	}
}
