/*
 * Builds a viewer window around a ViewPanel, either for a parent panel or as its own program. A
 * parent first configures the frame through callback verbs that store the index, parent panel and
 * document, then asks for newPanel. newPanel creates the panel, status bar and menus from that
 * stored state and shows the window. Menu actions call into the view panel. A static open-window
 * count, shared by every frame, is raised in newPanel and lowered in close, so a standalone window
 * can end the JVM once none remain.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The viewer window: a {@link ViewPanel} with the menus and the page status bar.
 * It is the module "view.swing.MViewFrame" a panel opens to show one of its documents, and
 * the viewer program:
 * <pre>
 * java ... beldetia.marvin.view.swing.modules.MViewFrame [-rows N] [-cols N] [-3d] FILE...
 * </pre>
 */
public class MViewFrame extends JFrame implements CallbackIface
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances: newPanel adds one and close subtracts one.
	 */
	private static int openFrames = 0;

	private MolPanel parentPanel = null;
	private ViewPanel viewPanel = null;
	private ViewFrameStatusBar statusBar = null;
	private JPanel table = null;
	private MDocument doc = null;
	private int index = 0;
	/**
	 * Set only by main, so System.exit in close is reachable only for frames started from the
	 * command line.
	 */
	private boolean standalone = false;

	public MViewFrame()
	{
		super("Viewer");
		// The window system's close request must go through close(), which exits the panel,
		// unregisters from the parent and lowers the count, instead of simply hiding the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	public ViewPanel getViewPanel()
	{
		return viewPanel;
	}

	/**
	 * Verbs: setIndex (Integer), setMolPanel (the parent panel), setSketchDoc (the document to
	 * show), setText (the title), newPanel (Object[]{Integer 2: view, 3: source editable, file name}).
	 */
	public Object callback(String verb, Object arg)
	{
		// Stored fields are read only when newPanel runs, so setMolPanel and setSketchDoc must
		// come before newPanel to take effect; getViewPanel answers null until then, and unknown
		// verbs also return null.
		if (verb.equals("setIndex"))
			index = ((Integer)arg).intValue();
		else if (verb.equals("setMolPanel"))
			parentPanel = (MolPanel)arg;
		else if (verb.equals("setSketchDoc"))
			doc = (MDocument)arg;
		else if (verb.equals("setText")) {
			if (arg != null)
				setTitle((String)arg);
		} else if (verb.equals("newPanel")) {
			Object[] a = (Object[])arg;
			Properties p = new Properties();
			// Mode 3 (source editable) sets editable=2; any other mode, such as 2, leaves the
			// properties empty.
			if (((Integer)a[0]).intValue() == 3)
				p.put("editable", "2");
			newPanel(p, (String)a[1]);
		} else if (verb.equals("getViewPanel"))
			return viewPanel;
		return null;
	}

	/**
	 * Creates the panel with the given parameters, shows the document set before (if any) and
	 * opens the window.
	 *
	 * @param fileName shown in the title, may be <code>null</code>
	 */
	public void newPanel(Properties params, String fileName)
	{
		Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
		// && binds tighter than ||, so dim is 3 if the document's primary molecule is 3D or the
		// parameters say dim=3. A 2D molecule with -3d gives 3; no document and no dim gives 2.
		int dim = m != null && m.getDim() == 3 || "3".equals(params.getProperty("dim")) ? 3 : 2;
		viewPanel = new ViewPanel(parentPanel, dim, null);
		viewPanel.setProperties(params);
		if (m != null)
			viewPanel.setM(0, (Molecule)m.clone());
		statusBar = new ViewFrameStatusBar(viewPanel.getPagesActions(), null);
		// On each page change the status bar is refreshed, and the page controls are laid out only
		// when there is more than one page.
		viewPanel.getPagesActions().addChangeListener(new Runnable() {
			public void run()
			{
				statusBar.update((MDocument)null);
				statusBar.relayout(viewPanel.getPagesActions().getPageCount() > 1);
				statusBar.revalidate();
			}
		});
		// Starts without page controls until the listener first reports several pages.
		statusBar.relayout(false);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewPanel, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		setJMenuBar(new JMenuBar());
		buildMenus();
		if (fileName != null)
			setTitle(new File(fileName).getName()+" - Viewer");
		pack();
		// Counted before showing, so close can lower the count for this frame.
		openFrames++;
		if (parentPanel != null)
			parentPanel.showWindow(this);
		else
			setVisible(true);
		viewPanel.init(1);
		MolPanel.requestFocusInWindow(viewPanel);
	}

	private void buildMenus()
	{
		// A final local so the anonymous listeners below can use the panel.
		final ViewPanel vp = viewPanel;
		CommonActions ca = vp.getCommonActions();
		JMenuBar mb = getJMenuBar();
		ResourceBundle res = MolPanel.getResourceBundle(MViewFrame.class.getName());

		JMenu file = MolPanel.createMenuG("file");
		file.setName("file");
		mb.add(file);
		item(file, res, "open", KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doOpen();
			}
		});
		item(file, res, "saveAs", KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Several molecules go to the multi-molecule save dialog; otherwise only cell 0 is
				// saved.
				Molecule[] mols = new Molecule[vp.getMolCount()];
				for (int i=0; i<mols.length; i++)
					mols[i] = vp.getM(i);
				if (mols.length > 1)
					vp.showMultiMoleculeSaveDialog(mols);
				else
					vp.saveMolfile(null, null, "saveAs", vp.getM(0), null, false);
			}
		});
		ca.getSaveImageAction().addTo(file);
		item(file, res, "print", KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The print module is loaded by name, given the panel, then asked to print.
				CallbackIface pv = (CallbackIface)MarvinModule.load("view.swing.PrintView", vp);
				pv.callback("setViewPanel", vp);
				pv.callback("print", null);
			}
		});
		file.addSeparator();
		item(file, res, "close", KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});

		JMenu edit = MolPanel.createMenuG("edit");
		edit.setName("edit");
		mb.add(edit);
		item(edit, res, "copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				vp.doCopy();
			}
		});
		item(edit, res, "copySmiles", null, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				vp.doCopySMILES();
			}
		});
		item(edit, res, "copyAs", null, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				vp.doCopyAs();
			}
		});
		item(edit, res, "paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				vp.doPaste();
			}
		});
		edit.addSeparator();
		ca.getSourceAction().addTo(edit);
		edit.addSeparator();
		vp.addEditCleanMenu(edit, false);
		vp.addEditBondsMenu(edit, false);
		vp.addEditAddMenu(edit, false, null);
		vp.addEditRemoveMenu(edit, false, null);
		edit.addSeparator();
		ca.getPreferencesAction().addTo(edit);

		JMenu view = MolPanel.createMenuG("view");
		view.setName("view");
		mb.add(view);
		vp.addViewSubmenus(view, false);
		JMenu t = vp.createTransformMenu(false);
		vp.addTransformViewMenuItems(t, false, null);
		view.add(t);
		JMenu pages = new JMenu(MolPanel.getLabelResource(res, "pages"));
		vp.getPagesActions().addTo(pages);
		view.add(pages);
		// Toggling this item switches between the cell grid and the spreadsheet through
		// setTableLayout.
		final JCheckBoxMenuItem tb = new JCheckBoxMenuItem();
		beldetia.marvin.util.SwingUtil.initButton(tb, res, "table");
		tb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setTableLayout(tb.isSelected());
			}
		});
		view.add(tb);
		view.addSeparator();
		vp.addOpenMSpaceMenuItem(view);

		vp.addToolsMenu(mb, null);
		vp.addHelpMenu(mb, false, null);
	}

	/**
	 * Shows the records as a spreadsheet (a row per record, a column per data field) or as the
	 * grid of cells.
	 */
	public void setTableLayout(boolean on)
	{
		java.awt.Container cp = getContentPane();
		// The null checks make repeated calls harmless: table is non-null exactly while the
		// spreadsheet replaces the view panel in the center.
		if (on && table == null) {
			JProgressBar bar = new JProgressBar();
			table = new JPanel(new BorderLayout());
			// The progress bar passed to the table is placed under it.
			table.add(new JScrollPane(new ResizableTable(viewPanel, bar)), BorderLayout.CENTER);
			table.add(bar, BorderLayout.SOUTH);
			cp.remove(viewPanel);
			cp.add(table, BorderLayout.CENTER);
		} else if (!on && table != null) {
			cp.remove(table);
			// Dropping the table means the next switch rebuilds it from the panel's current
			// records.
			table = null;
			cp.add(viewPanel, BorderLayout.CENTER);
		}
		// The page status bar only applies to the grid, so it is hidden in table mode.
		statusBar.setVisible(!on);
		// After removing and adding children the container must be validated, or the new center
		// component is not laid out.
		cp.validate();
		cp.repaint();
	}

	private static JMenuItem item(JMenu m, ResourceBundle res, String key, KeyStroke ks, ActionListener l)
	{
		JMenuItem it = new JMenuItem();
		beldetia.marvin.util.SwingUtil.initButton(it, res, key);
		// Items passed a null keystroke get no accelerator.
		it.setAccelerator(ks);
		it.addActionListener(l);
		m.add(it);
		return it;
	}

	private void doOpen()
	{
		JFileChooser fc = new JFileChooser(viewPanel.getDirectory());
		fc.setMultiSelectionEnabled(true);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File[] fs = fc.getSelectedFiles();
		String[] paths = new String[fs.length];
		for (int i=0; i<fs.length; i++)
			paths[i] = fs[i].getPath();
		// Every cell is emptied, from the last index down to 0, before the chosen files are
		// opened.
		for (int i=viewPanel.getMolCount()-1; i>=0; i--)
			viewPanel.setM(i, null);
		viewPanel.openFiles(paths);
		// The title names only the first selected file.
		if (fs.length > 0)
			setTitle(fs[0].getName()+" - Viewer");
	}

	/**
	 * Closes the window; the program ends with its last standalone window.
	 */
	public void close()
	{
		// viewPanel is null if newPanel never ran, so there is no panel to exit or unregister.
		if (viewPanel != null) {
			viewPanel.exit();
			if (parentPanel != null)
				parentPanel.unregWindow(this);
		}
		setVisible(false);
		dispose();
		openFrames--;
		// Uses <= 0 rather than == 0, so the exit still happens if the count has gone below zero.
		if (standalone && openFrames <= 0)
			System.exit(0);
	}

	/**
	 * Opens the files named on the command line in a viewer window.
	 * Options: <code>-rows N</code>, <code>-cols N</code>, <code>-3d</code> (3D defaults),
	 * <code>-p name=value</code> (any panel parameter).
	 */
	public static void main(final String[] args)
	{
		final Properties p = new Properties();
		final java.util.Vector files = new java.util.Vector();
		// An option given without its value, such as a trailing -rows, matches no branch and is
		// taken as a file name.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-rows") && i+1 < args.length)
				p.put("rows", args[++i]);
			else if (args[i].equals("-cols") && i+1 < args.length)
				p.put("cols", args[++i]);
			else if (args[i].equals("-3d"))
				p.put("dim", "3");
			else if (args[i].equals("-p") && i+1 < args.length) {
				String s = args[++i];
				int k = s.indexOf('=');
				// k > 0 needs a non-empty name: "-p a=b=c" stores a as "b=c", while "-p =x" and
				// "-p x" are ignored.
				if (k > 0)
					p.put(s.substring(0, k), s.substring(k+1));
			} else
				files.addElement(args[i]);
		}
		// The frame is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				MViewFrame f = new MViewFrame();
				f.standalone = true;
				// The first file only sets the title; all files, the first included, are opened
				// afterwards by openFiles.
				f.newPanel(p, files.isEmpty() ? null : (String)files.elementAt(0));
				f.viewPanel.setSaveIniEnabled(true);
				String[] paths = new String[files.size()];
				files.copyInto(paths);
				f.viewPanel.openFiles(paths);
			}
		});
	}
}
