package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.FlowLayout;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar of a window: the pages panel with the page navigation buttons and
 * "Page i of n".
 */
public class CommonStatusBar extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected Component pagesPanel;
	private final PagesActions actions;
	private final JLabel pageLabel = new JLabel();

	public CommonStatusBar(PagesActions actions)
	{
		this.actions = actions;
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		p.add(button(actions.getFirstPageAction(), "|<"));
		p.add(button(actions.getPreviousPageAction(), "<"));
		p.add(pageLabel);
		p.add(button(actions.getNextPageAction(), ">"));
		p.add(button(actions.getLastPageAction(), ">|"));
		pagesPanel = p;
		update((MDocument)null);
	}

	private static JButton button(javax.swing.Action a, String text)
	{
		JButton b = new JButton(a);
		b.setText(text);
		b.setToolTipText((String)a.getValue(javax.swing.Action.NAME));
		b.setFocusable(false);
		b.setMargin(new java.awt.Insets(0, 4, 0, 4));
		return b;
	}

	/**
	 * Shows the current page of the pages actions.
	 *
	 * @param doc the displayed document, may be <code>null</code>
	 */
	public void update(MDocument doc)
	{
		pageLabel.setText(MessageFormat.format(PagesActions.RESOURCES.getString("pageOf"),
			new Object[] {Integer.valueOf(actions.getPage()+1), Integer.valueOf(actions.getPageCount())}));
	}
}
