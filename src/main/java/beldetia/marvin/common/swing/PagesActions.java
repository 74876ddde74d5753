package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.MAction;

import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The page navigation actions of a multi-page display, and the current page and page count
 * the listener reports.
 */
public class PagesActions
{
	/**
	 * Receiver of the page navigation commands.
	 */
	public interface Listener
	{
		void doFirstPage();
		void doLastPage();
		void doNextPage();
		void doPreviousPage();
		void doGoToPage();
		void doGoToPageFromMenu();
		void doFitPage();
		void doFitPageWidth();
		void doFitPageHeight();
	}

	static final ResourceBundle RESOURCES = DispOptsActions.RESOURCES;

	private final MAction firstPage, lastPage, nextPage, previousPage, goToPage, goToPageFromMenu;
	private final MAction fitPage, fitPageWidth, fitPageHeight;
	private int page = 0;
	private int pageCount = 1;
	private final java.util.Vector changeListeners = new java.util.Vector();

	public PagesActions(Listener l)
	{
		firstPage = new FirstPageAction(RESOURCES, l);
		lastPage = new LastPageAction(RESOURCES, l);
		nextPage = new NextPageAction(RESOURCES, l);
		previousPage = new PreviousPageAction(RESOURCES, l);
		goToPage = new GoToPageAction(RESOURCES, l);
		goToPageFromMenu = new GoToPageFromMenuAction(RESOURCES, l);
		fitPage = new FitPageAction(RESOURCES, l);
		fitPageWidth = new FitPageWidthAction(RESOURCES, l);
		fitPageHeight = new FitPageHeightAction(RESOURCES, l);
		setPages(0, 1);
	}

	/**
	 * Called by the listener when the page or the page count changes; enables the actions
	 * that make sense.
	 *
	 * @param page the current page, from 0
	 */
	public void setPages(int page, int pageCount)
	{
		this.page = page;
		this.pageCount = pageCount;
		firstPage.setEnabled(page > 0);
		previousPage.setEnabled(page > 0);
		nextPage.setEnabled(page < pageCount-1);
		lastPage.setEnabled(page < pageCount-1);
		goToPage.setEnabled(pageCount > 1);
		goToPageFromMenu.setEnabled(pageCount > 1);
		for (int i=0; i<changeListeners.size(); i++)
			((Runnable)changeListeners.elementAt(i)).run();
	}

	/**
	 * @param r run after each {@link #setPages}
	 */
	public void addChangeListener(Runnable r)
	{
		changeListeners.addElement(r);
	}

	public int getPage()
	{
		return page;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	/**
	 * Adds the page items to a menu.
	 */
	public void addTo(JMenu m)
	{
		firstPage.addTo(m);
		previousPage.addTo(m);
		nextPage.addTo(m);
		lastPage.addTo(m);
		goToPageFromMenu.addTo(m);
		m.addSeparator();
		fitPage.addTo(m);
		fitPageWidth.addTo(m);
		fitPageHeight.addTo(m);
	}

	public MAction getFirstPageAction()
	{
		return firstPage;
	}

	public MAction getLastPageAction()
	{
		return lastPage;
	}

	public MAction getNextPageAction()
	{
		return nextPage;
	}

	public MAction getPreviousPageAction()
	{
		return previousPage;
	}
}
