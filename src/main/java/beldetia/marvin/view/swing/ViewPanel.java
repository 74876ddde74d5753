/*
 * Shows molecules in a grid of cells; canvases draw a window of visible rows, which scrolls
 * vertically. Each cell's document, label and view transform are held in a Cell list. Cells are
 * filled by setM (directly, from loaders through molLoaded, or by paste), or are read lazily in
 * getCell the first time they are asked for, when the view handler's storage has a source. The
 * scroll bar value is the first visible row, canvases derive their cell index from it, and pages
 * are blocks of visibleRows rows. molInit reads the parameters, builds the grid and starts
 * loaders; openFiles queues paths and loads them one after another. Commands act on the selected
 * cell, or on cell 0 or every cell when none is selected.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.ViewHandler;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * The viewer panel: a grid of cells (rows x cols, of which visibleRows x visibleCols are
 * shown), each showing one molecule. Pages are screenfuls of visible rows.
 * <p>
 * Parameters: rows, cols, visibleRows, visibleCols, borderWidth, importEnabled, editable,
 * detachable, mol (the molecule of cell 0) and cellN (the molecule of cell N), plus those of
 * {@link MolPanel}.
 */
public class ViewPanel extends MolPanel
{
	private static final long serialVersionUID = 1L;

	/** The navigation modes of the viewer (indices of MM_MODES). */
	private static final int[] NAVMODES = {1, 2, 3, 4, 0};

	/**
	 * The state of a cell: document, label, rotation, scale (-1: fit) and shift.
	 */
	static class Cell
	{
		MDocument doc;
		String label;
		final CTransform3D rotation = new CTransform3D();
		double scale = -1;
		int dx, dy;

		Cell(MDocument doc)
		{
			this.doc = doc;
		}
	}

	/**
	 * Normalized to 2 or 3; picks between the 2D and 3D defaults below.
	 */
	private final int dim;
	/**
	 * The Cell objects, indexed by cell number; read and grown under their own lock, and never
	 * shrunk.
	 */
	private final Vector cells = new Vector();
	private final ViewHandler viewHandler = new ViewHandler();
	/**
	 * rows is a lower bound that updateRows raises to fit all cells; only visibleRows by
	 * visibleCols slots are drawn.
	 */
	private int rows = 1, cols = 1, visibleRows = 1, visibleCols = 1;
	/**
	 * Index of the top visible row, equal to the scroll bar value.
	 */
	private int firstRow = 0;
	/**
	 * -1, or any value outside the cells, means no selection.
	 */
	private int selected = -1;
	private int borderWidth = 0;
	private boolean importEnabled = true;
	private boolean detachable = false;
	/**
	 * Above 1, a double-clicked cell is opened with true as the first argument of
	 * setMarvinViewVisible.
	 */
	private int editable = 0;
	/** No grid size given: a multi-molecule input gets up to 3 columns and 2 visible rows. */
	private boolean autoLayout = false;
	/**
	 * Paths queued by openFiles, guarded by their own lock.
	 */
	private final Vector pending = new Vector();
	/**
	 * One canvas per visible slot, numbered row by row and replaced by buildGrid.
	 */
	private ViewCanvas[] canvases = null;
	private JPanel grid = null;
	private JScrollBar vbar = null;
	private PagesActions pagesActions = null;
	private JPopupMenu popup = null;

	/**
	 * @param container <code>null</code>, an applet, or the parent panel
	 * @param dim 2 or 3: the default settings (background, rendering) of 2D or 3D viewing
	 */
	public ViewPanel(Component container, int dim, UserSettings us)
	{
		// Any dim other than 3 is treated as 2.
		super(container, dim == 3 ? 3 : 2, us, NAVMODES, null);
		this.dim = dim == 3 ? 3 : 2;
		pagesActions = new PagesActions(this);
		defaultHelpURL = getClass().getResource("/beldetia/marvin/help/view.html");
		defaultQuickHelpURL = getClass().getResource("/beldetia/marvin/help/view-index.html");
		setLayout(new BorderLayout());
		// the default 2D molecule background, unless a setting or parameter says otherwise
		setBackground(Color.white);
		// Placeholder range; updateRows sets the real one.
		vbar = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
		vbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				setFirstRow(e.getValue());
			}
		});
		add(vbar, BorderLayout.EAST);
		buildGrid();
		setFocusable(true);
		addKeyListener(this);
		getCommonActions().getDearomatize().addActionListener(this);
		viewHandler.getStorage().setChangeListener(new Runnable() {
			public void run()
			{
				// The storage may report from any thread; the change is handled on the event
				// dispatch thread, reposting this same runnable when needed.
				if (SwingUtilities.isEventDispatchThread())
					storageChanged();
				else
					SwingUtilities.invokeLater(this);
			}
		});
	}

	// -------------------------------------------------------------- cells

	Cell getCell(int i)
	{
		Cell c;
		synchronized (cells) {
			c = i >= 0 && i < cells.size() ? (Cell)cells.elementAt(i) : null;
		}
		MDocStorage st = viewHandler.getStorage();
		// A cell with no document is read from the storage on the calling thread, with no progress
		// monitor. On failure the error is shown and the cell gets an empty molecule, so the read
		// is not tried again.
		if (c != null && c.doc == null && st.hasSource()) {
			// a record of the storage is read when first shown
			try {
				c.doc = st.getMainDoc(i, null);
				c.label = st.getLabel(i);
			} catch (IOException ex) {
				getErrorDisplay().error("Cannot read record "+(i+1), ex);
				setM(i, new Molecule());
			}
		}
		return c;
	}

	public ViewHandler getViewHandler()
	{
		return viewHandler;
	}

	/**
	 * Makes a cell for each record of the storage.
	 */
	private void storageChanged()
	{
		// Adds empty cells up to the storage's record count; getCell reads each one when it is
		// first shown.
		int n = viewHandler.getStorage().getSize();
		synchronized (cells) {
			while (cells.size() < n)
				cells.addElement(new Cell(null));
		}
		updateRows();
		repaintMols();
	}

	int getFirstVisibleCell()
	{
		// For example, firstRow 2 with 3 columns gives cell 6.
		return firstRow*cols;
	}

	int getCellWidth()
	{
		// Preferred sizes: wider with one column, taller with one visible row.
		return cols == 1 ? 420 : 260;
	}

	int getCellHeight()
	{
		return visibleRows == 1 ? 360 : 230;
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	void setSelectedIndex(int i)
	{
		selected = i;
		repaintMols();
	}

	public int getMolCount()
	{
		synchronized (cells) {
			return cells.size();
		}
	}

	public MDocument getDocument(int n)
	{
		Cell c = getCell(n);
		return c != null ? c.doc : null;
	}

	/**
	 * @return the molecule of cell <code>n</code>, <code>null</code> if empty
	 */
	public Molecule getM(int n)
	{
		MDocument d = getDocument(n);
		return d != null ? d.getPrimaryMolecule() : null;
	}

	/**
	 * Puts a molecule in a cell, growing the grid if needed; <code>null</code> empties the cell.
	 */
	public void setM(int n, Molecule m)
	{
		synchronized (cells) {
			// The gap is filled with empty cells: setting cell 5 when there are 2 cells adds cells
			// 2 to 5.
			while (cells.size() <= n)
				cells.addElement(new Cell(null));
			Cell c = (Cell)cells.elementAt(n);
			// Keeps the molecule's own document if it has one, else wraps the molecule; the view
			// reset below makes the next paint fit it.
			c.doc = m == null ? null : (m.getDocument() != null ? m.getDocument() : new MDocument(m));
			c.scale = -1;
			c.dx = c.dy = 0;
			c.rotation.setIdentity();
		}
		updateRows();
		repaintMolComponent(n);
	}

	/**
	 * Sets the label drawn under a cell's molecule.
	 */
	public void setLabel(int n, String label)
	{
		Cell c = getCell(n);
		if (c != null) {
			c.label = label;
			repaintMolComponent(n);
		}
	}

	/**
	 * @return the molecules of the selected cell, or of all cells if none is selected
	 */
	private Molecule[] getTargetMols()
	{
		Vector v = new Vector();
		int n = getMolCount();
		// A selection outside 0 to n-1 counts as none, so every non-empty cell is included.
		for (int i=0; i<n; i++)
			if ((selected < 0 || selected >= n || i == selected) && getM(i) != null)
				v.addElement(getM(i));
		Molecule[] a = new Molecule[v.size()];
		v.copyInto(a);
		return a;
	}

	private int getTargetIndex()
	{
		return selected >= 0 && selected < getMolCount() ? selected : 0;
	}

	// -------------------------------------------------------------- layout

	private void buildGrid()
	{
		// The old grid is taken out before the new one is added in the centre.
		if (grid != null)
			remove(grid);
		grid = new JPanel(new GridLayout(visibleRows, visibleCols, borderWidth, borderWidth));
		grid.setBackground(Color.gray);
		canvases = new ViewCanvas[visibleRows*visibleCols];
		for (int i=0; i<canvases.length; i++) {
			canvases[i] = new ViewCanvas(this, i);
			new beldetia.marvin.common.swing.DnD(canvases[i], this, "view.swing.ViewDnD");
			if (borderWidth > 0)
				canvases[i].setBorder(BorderFactory.createEmptyBorder());
			grid.add(canvases[i]);
		}
		add(grid, BorderLayout.CENTER);
		updateRows();
		revalidate();
	}

	private void updateRows()
	{
		int n = getMolCount();
		// Rows needed is ceil(n/cols), never fewer than rows; 7 cells in 3 columns need 3 rows.
		int r = Math.max(rows, (n+cols-1)/Math.max(cols, 1));
		// Calls made before the scroll bar exists stop here.
		if (vbar == null)
			return;
		int max = Math.max(r, visibleRows);
		// The value is clamped so the last screen ends at the last row: with 5 rows and 2 visible,
		// the top row is at most 3.
		vbar.setValues(Math.min(firstRow, max-visibleRows), visibleRows, 0, max);
		// The bar hides when all rows fit.
		vbar.setVisible(max > visibleRows);
		updatePages();
	}

	private void updatePages()
	{
		if (pagesActions == null)
			return;
		int total = vbar.getMaximum();
		// Page count is ceil(rows/visibleRows) and the current page is ceil(firstRow/visibleRows),
		// capped at the last. With 7 rows and 2 visible there are 4 pages, and the last scroll
		// position 5 gives page index 3.
		int count = Math.max(1, (total+visibleRows-1)/visibleRows);
		pagesActions.setPages(Math.min(count-1, (firstRow+visibleRows-1)/visibleRows), count);
	}

	private void setFirstRow(int r)
	{
		// An unchanged value does nothing, so calls from both the listener and setScrollBarsValue
		// repaint only once.
		if (r != firstRow) {
			firstRow = r;
			repaintMols();
			updatePages();
		}
	}

	public PagesActions getPagesActions()
	{
		return pagesActions;
	}

	public int getVisibleRows()
	{
		return visibleRows;
	}

	public int getVisibleCols()
	{
		return visibleCols;
	}

	public void setBorderWidth(int w)
	{
		borderWidth = w;
		if (canvases != null)
			buildGrid();
	}

	public void setDetachable(boolean b)
	{
		detachable = b;
	}

	public boolean isImportEnabled()
	{
		return importEnabled;
	}

	/**
	 * @return {horizontal, vertical}; -1 for the horizontal: there is no horizontal bar
	 */
	public int[] getScrollBarsMax()
	{
		// The largest scroll value is the maximum minus the visible amount, which is the top row
		// of the last screen.
		return new int[] {-1, vbar.getMaximum()-vbar.getVisibleAmount()};
	}

	public int[] getScrollBarsMin()
	{
		return new int[] {-1, vbar.getMinimum()};
	}

	public int[] getScrollBarsValue()
	{
		return new int[] {-1, vbar.getValue()};
	}

	/**
	 * @param h not used (no horizontal bar), -1 leaves it
	 */
	public void setScrollBarsValue(int h, int v)
	{
		// The value is read back after the bar has clamped it.
		vbar.setValue(v);
		setFirstRow(vbar.getValue());
	}

	/**
	 * @param max the largest scroll value (as {@link #getScrollBarsMax})
	 */
	public void setVerticalScrollBarMaximum(int max)
	{
		// Inverse of getScrollBarsMax: max 4 with 2 visible rows sets 6 rows.
		rows = Math.max(1, max+visibleRows);
		updateRows();
	}

	/**
	 * Opens a double-clicked cell in a viewer window of its own, if the panel is detachable.
	 */
	void cellDoubleClicked(int i)
	{
		Cell c = getCell(i);
		if (detachable && c != null && c.doc != null)
			setMarvinViewVisible(editable > 1, c.doc, c.label, getFile() != null ? getFile().getPath() : null);
	}

	void showPopup(Component c, int x, int y)
	{
		if (!arePopupMenusEnabled())
			return;
		// Built on first use and reused after that.
		if (popup == null) {
			popup = new JPopupMenu();
			addViewSubmenus(popup, true);
			JMenu t = createTransformMenu(true);
			addTransformViewMenuItems(t, true, null);
			popup.add(t);
			popup.addSeparator();
			getCommonActions().getSaveImageAction().addTo(popup, 44);
			getCommonActions().getSourceAction().addTo(popup, 44);
			addHelp2Popup(popup);
		}
		popup.show(c, x, y);
	}

	// -------------------------------------------------------------- MolPanel life cycle

	protected void molInit() throws Throwable
	{
		String s;
		if ((s = getParameter("rows")) != null)
			rows = Math.max(1, Integer.parseInt(s));
		if ((s = getParameter("cols")) != null)
			cols = Math.max(1, Integer.parseInt(s));
		// The visible size defaults to the whole grid.
		visibleRows = rows;
		visibleCols = cols;
		if ((s = getParameter("visibleRows")) != null)
			visibleRows = Math.max(1, Integer.parseInt(s));
		// the grid scrolls vertically only, so all columns are visible
		visibleCols = cols;
		// Auto layout applies only when neither rows nor cols is given.
		autoLayout = getParameter("rows") == null && getParameter("cols") == null;
		if ((s = getParameter("borderWidth")) != null)
			borderWidth = Integer.parseInt(s);
		if ((s = getParameter("importEnabled")) != null)
			importEnabled = isTrue(s);
		if ((s = getParameter("editable")) != null)
			editable = Integer.parseInt(s);
		if ((s = getParameter("detachable")) != null)
			detachable = isTrue(s);
		super.molInit();
		// Without a navmode parameter, the mode comes from the user settings for this dimension.
		if (getParameter("navmode") == null)
			setNavmode(dim == 3 ? getUserSettings().getViewNavmode3d() : getUserSettings().getViewNavmode2d());
		// Rebuilt with the sizes read above.
		buildGrid();
		if ((s = getParameter("mol")) != null)
			startLoader(s, null, 0, false);
		// cellN parameters are looked for only for N below rows times cols.
		for (int i=0; i<rows*cols; i++)
			if ((s = getParameter("cell"+i)) != null)
				startLoader(s, null, i, false);
	}

	/**
	 * Loads files one after the other into the cells after the last filled one.
	 */
	public void openFiles(String[] paths)
	{
		synchronized (pending) {
			for (int i=0; i<paths.length; i++)
				pending.addElement(paths[i]);
		}
		// Starts only the first path; each later one starts in molLoaderFinished when the loader
		// before it is done.
		loadNext();
	}

	private void loadNext()
	{
		String path;
		synchronized (pending) {
			if (pending.isEmpty())
				return;
			path = (String)pending.elementAt(0);
			pending.removeElementAt(0);
		}
		int n = getMolCount();
		// A trailing empty cell is reused: with 4 cells and cell 3 empty, the file loads into cell
		// 3.
		if (n > 0 && getM(n-1) == null)
			n--;
		startLoader(path, null, n, false);
	}

	public boolean molLoaderFinished(MolLoader ml)
	{
		// the first run ends in initSecondRun, so the run is told before
		boolean done = ml.isSecondRun() || ml.getMols() == null;
		boolean b = super.molLoaderFinished(ml);
		// A first run that found no molecules gets no second run, so it also counts as done, and
		// the next queued path starts.
		if (done)
			loadNext();
		return b;
	}

	/**
	 * Puts the molecules in the cells from cell <code>id</code> on.
	 */
	public void molLoaded(Molecule[] mols, long id)
	{
		super.molLoaded(mols, id);
		if (mols == null)
			return;
		// An id from 0 to 65535 is a cell number; any other id appends after the last cell.
		int first = id >= 0 && id < 65536 ? (int)id : getMolCount();
		// Auto layout grows the grid only until it holds 6 cells: 5 molecules from cell 0 give 3
		// columns and 2 rows, 10 give 3 by 2 as well, and the rest are reached by scrolling.
		if (autoLayout && rows*cols < Math.min(6, first+mols.length)) {
			int n = first+mols.length;
			cols = visibleCols = Math.min(3, n);
			rows = visibleRows = Math.min(2, (n+cols-1)/cols);
			buildGrid();
			java.awt.Window w = SwingUtilities.getWindowAncestor(this);
			// The window is packed to the grid's new preferred size.
			if (w != null)
				w.pack();
		}
		for (int i=0; i<mols.length; i++) {
			setM(first+i, mols[i]);
			String name = mols[i] == null ? null : mols[i].getName();
			// Names become labels only when the filled cells reach past cell 0, so a single
			// molecule in cell 0 gets no label.
			if (name != null && name.length() > 0 && mols.length+first > 1)
				setLabel(first+i, name);
		}
		// Listeners are told once all cells are filled.
		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "molLoaded"));
	}

	protected void repaintMols()
	{
		ViewCanvas[] cs = canvases;
		if (cs != null)
			for (int i=0; i<cs.length; i++)
				cs[i].repaint();
	}

	public void repaintMolComponent(int d)
	{
		ViewCanvas[] cs = canvases;
		if (cs == null)
			return;
		// The cell index minus the first visible cell gives the slot; cells off screen need no
		// repaint.
		int p = d-getFirstVisibleCell();
		if (p >= 0 && p < cs.length)
			cs[p].repaint();
	}

	public String getHelpSetLocation()
	{
		return "beldetia/marvin/help/view.hs";
	}

	protected String getHelpPropertyName()
	{
		return "viewHelp";
	}

	protected String getQuickHelpPropertyName()
	{
		return "viewQuickHelp";
	}

	public String getProgName()
	{
		return "Viewer";
	}

	public String getAboutPath()
	{
		return "/beldetia/marvin/help/view.html";
	}

	// -------------------------------------------------------------- defaults

	public Color getDefaultMolbg()
	{
		return dim == 3 ? getUserSettings().getViewMolbg3d() : getUserSettings().getViewMolbg2d();
	}

	public void setDefaultMolbg(Color bg)
	{
		if (dim == 3)
			setViewMolbg3d(bg);
		else
			setViewMolbg2d(bg);
	}

	protected String getDefaultImplicitHPropertyName()
	{
		return "viewImplicitH";
	}

	public String getDefaultImplicitH()
	{
		return getUserSettings().getViewImplicitH();
	}

	public void setDefaultImplicitH(String value)
	{
		setViewImplicitH(value);
	}

	public String getDefaultAnyBond()
	{
		return getUserSettings().getViewAnyBond();
	}

	public String getDefaultAnyBondPropertyName()
	{
		return "viewAnyBond";
	}

	public boolean getDefaultExplicitH()
	{
		return getUserSettings().getViewExplicitH();
	}

	public void setDefaultExplicitH(boolean value)
	{
		setViewExplicitH(value);
	}

	public String getDefaultExplicitHPropertyName()
	{
		return "viewExplicitH";
	}

	public String getDefaultRendering()
	{
		return dim == 3 ? getUserSettings().getViewRendering3d() : getUserSettings().getViewRendering2d();
	}

	public void setDefaultRendering(String rendering)
	{
		if (dim == 3)
			setViewRendering3d(rendering);
		else
			setViewRendering2d(rendering);
	}

	public String getDefaultRenderingPropertyName()
	{
		return dim == 3 ? "viewRendering3d" : "viewRendering2d";
	}

	protected String getDefaultColorSchemePropertyName()
	{
		return "viewColorScheme";
	}

	public String getDefaultColorScheme()
	{
		return getUserSettings().getViewColorScheme();
	}

	public void setDefaultColorScheme(String value)
	{
		setViewColorScheme(value);
	}

	public void setDefaultNavmode(String mode)
	{
		if (dim == 3)
			setViewNavmode3d(mode);
		else
			setViewNavmode2d(mode);
	}

	protected void nextTransformMode()
	{
		String mode = getNavmode();
		int k = 0;
		// k ends one past the current mode's position. An unknown mode leaves k at 0, giving the
		// first entry, and the last mode wraps to the first through the modulo.
		for (int i=0; i<NAVMODES.length; i++)
			if (MM_MODES[NAVMODES[i]].equals(mode))
				k = i+1;
		doSetNavmode(MM_MODES[NAVMODES[k % NAVMODES.length]]);
	}

	protected void checkReadEnableActions(boolean enable)
	{
		// Can only turn import off, never back on.
		importEnabled = importEnabled && enable;
	}

	protected void setMarvinCursor(Cursor c)
	{
		ViewCanvas[] cs = canvases;
		if (cs != null)
			for (int i=0; i<cs.length; i++)
				cs[i].setCursor(c);
	}

	// -------------------------------------------------------------- commands

	/**
	 * Renders the selected cell (or cell 0) into an image of the given width.
	 */
	public BufferedImage createImage(int width)
	{
		Molecule mol = getM(getTargetIndex());
		Cell c = getCell(getTargetIndex());
		beldetia.marvin.paint.internal.MolPainter mp = new beldetia.marvin.paint.internal.MolPainter(painterCommon);
		if (c != null)
			mp.setRTransform(c.rotation);
		// the molecule fills the width; the height follows its shape
		Rectangle r = mp.getBoundsFor(new Molecule[] {mol}, 100);
		double scale = r.width > 0 ? 100.0*width/r.width : 1;
		// With zero-width bounds the image is square.
		int height = r.width > 0 ? Math.max(16, (int)Math.round(r.height*scale/100)) : width;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getMolbg());
		g.fillRect(0, 0, width, height);
		if (mol != null) {
			mp.setScreen(new Dimension(width, height));
			mp.setBoundsFor(mol, false);
			mp.setScale(scale);
			mp.paintMolecule(g, mol);
		}
		g.dispose();
		return img;
	}

	public void doSaveImage()
	{
		if (getM(getTargetIndex()) == null) {
			getErrorDisplay().warning("Save Image", "No molecule to save.");
			return;
		}
		// The default width is the first canvas's, or 400 before it is laid out.
		if (!showSaveImageFileChooser(canvases[0].getWidth() > 0 ? canvases[0].getWidth() : 400))
			return;
		try {
			getSaveImageTool().saveImage(createImage(getSaveImageTool().getWidth()));
		} catch (IOException ex) {
			getErrorDisplay().error("Cannot save image", ex);
		}
	}

	public void doOpenMSpace()
	{
		try {
			CallbackIface viewer = loadMSpaceViewer();
			JDialog d = getMSpaceDialog(viewer);
			// Without a dialog, nothing is shown.
			if (d != null) {
				viewer.callback("setMolecules", getTargetMols());
				showWindow(d);
			}
		} catch (Throwable ex) {
			getErrorDisplay().error("Cannot open the 3D viewer", ex);
		}
	}

	public void doSource()
	{
		int i = getTargetIndex();
		MDocument doc = getDocument(i);
		// An empty cell is edited as a document holding an empty molecule.
		if (doc == null)
			doc = new MDocument(new Molecule());
		editSource(doc, i, canvases[0].getPainter());
	}

	public void doCopy()
	{
		try {
			setMClipboardMol(getDocument(getTargetIndex()), canvases[0].getPainter(), "mrv");
		} catch (RuntimeException ex) {
			getErrorDisplay().error("Cannot copy", ex);
		}
	}

	public void doCopySMILES()
	{
		try {
			setMClipboardMol(getDocument(getTargetIndex()), canvases[0].getPainter(), "smiles");
		} catch (RuntimeException ex) {
			getErrorDisplay().error("Cannot copy", ex);
		}
	}

	public void doCopyAs()
	{
		try {
			setMClipboardMol(getDocument(getTargetIndex()), canvases[0].getPainter(), "dialog");
		} catch (RuntimeException ex) {
			getErrorDisplay().error("Cannot copy", ex);
		}
	}

	public void doPaste()
	{
		if (!importEnabled)
			return;
		try {
			Molecule m = getMClipboardMol();
			if (m != null)
				molLoaded(new Molecule[] {m}, getTargetIndex());
		} catch (RuntimeException ex) {
			getErrorDisplay().error("Cannot paste", ex);
		}
	}

	public void doAromatize(boolean clean)
	{
		aromatize(getTargetMols(), clean ? "aromatize" : "aromatize-keep");
		repaintMols();
	}

	public void doRegenBonds()
	{
		if (regenBonds(0))
			repaintMols();
	}

	public void doHydrogenize(boolean add)
	{
		Molecule[] mols = getTargetMols();
		// Takes the panel lock first, then each molecule's lock.
		synchronized (getMolPanelLock()) {
			for (int i=0; i<mols.length; i++)
				synchronized (mols[i].getLock()) {
					mols[i].hydrogenize(add);
				}
		}
		repaintMols();
	}

	public void doExpandSgroup(Object e)
	{
		Molecule[] mols = getTargetMols();
		for (int i=0; i<mols.length; i++)
			mols[i].setGUIContracted(false);
		repaintMols();
	}

	public void doContractSgroup(Object e)
	{
		Molecule[] mols = getTargetMols();
		for (int i=0; i<mols.length; i++)
			mols[i].setGUIContracted(true);
		repaintMols();
	}

	public void doClean(int clean)
	{
		cleanActionPerformed(getCleanDim(), clean);
	}

	protected void clean(int cleanDim)
	{
		Molecule[] mols = getTargetMols();
		String opts = getCleanOpts(cleanDim);
		try {
			for (int i=0; i<mols.length; i++)
				synchronized (mols[i].getLock()) {
					mols[i].clean(cleanDim, opts);
				}
		} catch (RuntimeException ex) {
			getErrorDisplay().error("Cannot clean in "+cleanDim+"D", ex);
		}
		// Every cell's view is reset, so the next paint fits the cleaned molecule again.
		resetTransforms();
	}

	public void doClean2dWedgeBonds()
	{
		int i = getTargetIndex();
		clean2dWedgeBonds(i, getM(i));
	}

	public void doClean3dSelConf()
	{
		int i = getTargetIndex();
		clean3dSelConf(i, getM(i));
	}

	public void doResetView()
	{
		resetTransforms();
	}

	private void resetTransforms()
	{
		int n = getMolCount();
		for (int i=0; i<n; i++) {
			// getCell may read records from the storage here.
			Cell c = getCell(i);
			c.rotation.setIdentity();
			c.scale = -1;
			c.dx = c.dy = 0;
		}
		repaintMols();
	}

	public void updateMol(int icell, Molecule newMol)
	{
		Cell c = getCell(icell);
		// A different molecule object replaces the cell's and keeps its label; the same object is
		// only refitted.
		if (c != null && c.doc != null && c.doc.getPrimaryMolecule() != newMol) {
			String label = c.label;
			setM(icell, newMol);
			c.label = label;
		} else if (c != null)
			c.scale = -1;
		repaintMolComponent(icell);
	}

	public void updateConformerGrinvCC(Molecule transMol)
	{
		repaintMols();
	}

	public Object[] getLoadSaveArgs(File f, String format, String command, Molecule mol)
	{
		// Five slots, filled at the positions given by the LS_ constants; without a molecule, the
		// target cell's molecule is used.
		Object[] args = new Object[5];
		args[LS_FILE] = f;
		args[LS_FMT] = format;
		args[LS_CMD] = command;
		args[LS_MOL] = mol != null ? mol : getM(getTargetIndex());
		args[LS_MOLCOUNT] = Integer.valueOf(getMolCount());
		return args;
	}

	// -------------------------------------------------------------- pages

	public void doFirstPage()
	{
		setScrollBarsValue(-1, 0);
	}

	public void doLastPage()
	{
		setScrollBarsValue(-1, getScrollBarsMax()[1]);
	}

	public void doNextPage()
	{
		// For example, firstRow 3, visibleRows 2 and a largest value of 5 give 5.
		setScrollBarsValue(-1, Math.min(getScrollBarsMax()[1], firstRow+visibleRows));
	}

	public void doPreviousPage()
	{
		setScrollBarsValue(-1, Math.max(0, firstRow-visibleRows));
	}

	public void doGoToPage()
	{
		int count = pagesActions.getPageCount();
		String s = JOptionPane.showInputDialog(this, "Page (1-"+count+"):", String.valueOf(pagesActions.getPage()+1));
		if (s == null)
			return;
		try {
			int p = Integer.parseInt(s.trim());
			// Out-of-range numbers take the same warning path as text that is not a number.
			if (p < 1 || p > count)
				throw new NumberFormatException(s);
			// Page p starts at row (p-1)*visibleRows, capped at the largest value: page 4 with 7
			// rows and 2 visible wants row 6 and gets 5.
			setScrollBarsValue(-1, Math.min(getScrollBarsMax()[1], (p-1)*visibleRows));
		} catch (NumberFormatException ex) {
			getErrorDisplay().warning("Go to Page", "Not a page number: "+s);
		}
	}

	public void doGoToPageFromMenu()
	{
		doGoToPage();
	}

	/**
	 * All three fit commands reset every cell's view, so each cell is fitted to its own slot at
	 * the next paint.
	 */
	public void doFitPage()
	{
		resetTransforms();
	}

	public void doFitPageWidth()
	{
		resetTransforms();
	}

	public void doFitPageHeight()
	{
		resetTransforms();
	}

	// -------------------------------------------------------------- events

	public void actionPerformed(ActionEvent e)
	{
		// The dearomatize listener is registered in the constructor; any other command goes to the
		// plugin actions with the target molecule.
		if ("dearomatize".equals(e.getActionCommand())) {
			aromatize(getTargetMols(), "dearomatize");
			repaintMols();
		}
		else
			runPluginAction(e.getActionCommand(), getM(getTargetIndex()));
	}

	public void keyPressed(KeyEvent e)
	{
		switch (e.getKeyCode()) {
		case KeyEvent.VK_PAGE_DOWN:
			doNextPage();
			break;
		case KeyEvent.VK_PAGE_UP:
			doPreviousPage();
			break;
		case KeyEvent.VK_HOME:
			// Home and End jump to the first or last page only with Ctrl held.
			if (e.isControlDown())
				doFirstPage();
			break;
		case KeyEvent.VK_END:
			if (e.isControlDown())
				doLastPage();
			break;
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
