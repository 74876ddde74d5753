/*
 * Wraps a DynamicMenuProvider as a submenu whose items are rebuilt from the provider every time
 * the submenu opens. MenuUtil.fill lays them out in columns of at most maxRowCount rows. The
 * sketch panel is passed on to the provider when it can take one, and popup requests are forwarded
 * so context menus get the same behavior.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class CustomMenuAction extends AbstractSketchAction implements ComponentProvider.MenuItemProvider, PopupActionProvider {

	private int maxRowCount;
	private DynamicMenuProvider delegate;

	public CustomMenuAction(DynamicMenuProvider provider, int maxRowCount) {
		super();
		init(provider, maxRowCount);
	}

	public CustomMenuAction(SketchPanel panel, DynamicMenuProvider provider, int maxRowCount) {
		super(panel);
		init(provider, maxRowCount);
	}

	private void init(DynamicMenuProvider delegate, int maxRowCount) {
		this.delegate = delegate;
		this.maxRowCount = maxRowCount;
	}

	@Override
	public void setSketchPanel(SketchPanel panel) {
		super.setSketchPanel(panel);
		// Forwarding lets a panel-dependent provider build its actions against the same panel as
		// this wrapper.
		if (delegate instanceof SketchPanelAware) {
			((SketchPanelAware) delegate).setSketchPanel(panel);
		}
	}

	@Override
	public JMenuItem getMenuItem() {
		JMenu menu = new JMenu(this);
		menu.addMenuListener(new MenuHandler(maxRowCount, delegate));
		return menu;
	}

	@Override
	public Action createLocalInstance(Context context) {
		if (delegate instanceof PopupActionProvider) {
			Action localAction = ((PopupActionProvider) delegate).createLocalInstance(context);
			// A local action that is itself a DynamicMenuProvider is wrapped again so the popup
			// also gets the column layout; any other local action, including null, is returned
			// unchanged.
			if (localAction instanceof DynamicMenuProvider) {
				return new CustomMenuAction(getPanel(), (DynamicMenuProvider) localAction, maxRowCount);
			} else {
				return localAction;
			}
		}
		// Without a popup-capable provider, the shared instance itself serves the popup.
		return this;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	private static class MenuHandler implements MenuListener {
		private int maxRow;
		private DynamicMenuProvider provider;
		private Action[] currentActions;

		public MenuHandler(int maxRow, DynamicMenuProvider provider) {
			this.maxRow = maxRow;
			this.provider = provider;
		}

		@Override
		public void menuCanceled(MenuEvent e) {}

		@Override
		public void menuDeselected(MenuEvent e) {}

		@Override
		public void menuSelected(MenuEvent e) {
			JMenu source = (JMenu) e.getSource();
			// Rebuilding on each selection makes the items reflect the provider's state at the
			// moment the menu opens.
			currentActions = provider.getMenuItems();
			MenuUtil.fill(source, Arrays.asList(currentActions), maxRow);
		}

	}
}
