/*
 * Abstract Swing panel that holds the state and behaviour shared by molecule viewing and sketching
 * panels, leaving drawing, document access and many defaults to subclasses. Settings come from a
 * parameter table with lowercase keys, backed by applet parameters and a UserSettings object;
 * init(0) runs molInit, which pushes them into painterCommon, and every display toggle edits its
 * dispopts bit field through setDispopts, fireDispoptsChange and changeUserDispoptsProperties.
 * Molecules arrive through MolLoader objects started by startLoader and reported back via
 * molLoaderFinished and molLoaded. Background work is queued in runArgs and consumed by run(), and
 * beginHourglass/endHourglass calls must be paired because they count nested busy periods.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.ActionRadioButtonMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Implements many callback interfaces so one panel object can be handed to loaders, actions,
 * settings and helper modules; run() is the body of every worker thread this class starts with
 * itself as Runnable, and it consumes one queued item from runArgs per thread.
 */
public abstract class MolPanel
	extends JPanel
	implements DispOptConsts, BasicActions.CCCPListener, PagesActions.Listener, HourglassHandler,
	CallbackIface, Runnable, ClipboardOwner, KeyListener, ActionListener, PropertyChangeListener, ParentPanelIface,
	GuiPropertiesIface, MolLoader.Handler
{
	private static final long serialVersionUID = -19578023165217718L;

	public static final String mver = VersionInfo.MARVIN_VERSION;

	public static final int HELP_CONTENTS = 0;
	public static final int HELP_QUICKHELP = 1;
	public static final int HELP_LICENSES = 2;
	public static final int HELP_ABOUTJVM = 4;

	/**
	 * Computed once in the static block; while true, changeFocus skips focus requests and
	 * allowKeyListener registers key listeners only on windows.
	 */
	public static final boolean NETSCAPE_FOCUS_CRASH_BUG;
	/**
	 * Helper object created reflectively in the static block and left null when its class cannot
	 * be instantiated; showWindow checks for null before using it.
	 */
	protected static final CallbackIface JAVA12_UTIL;

	public static final int LS_FILE = 0;
	public static final int LS_FMT = 1;
	public static final int LS_CMD = 2;
	public static final int LS_MOL = 3;
	public static final int LS_MOLCOUNT = 4;

	/**
	 * Shared dictionary used by createMenuG; it must be loaded before RESOURCES, and while it is
	 * being loaded getDefaultLocales still sees it as null.
	 */
	public static final ResourceBundle GRESOURCES;
	private static final ResourceBundle RESOURCES;
	/**
	 * Text shown when creating a thread is refused by a SecurityException, used by startLoader and
	 * testNewThreadBug.
	 */
	private static final String NEW_THREAD_BUG_DESC;

	/**
	 * Panel font applied at init level 0; smallFont is exposed only through getSmallFont.
	 */
	private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
	private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Mutex object of the panel, guards e.g. waitcount.
	 */
	private transient Object molPanelLock;

	/**
	 * Set by the static block when a plugins.properties file can be opened, either outside the jar
	 * or as a classpath resource; together with the toolfiles parameter it decides whether
	 * initActions creates a plugin manager.
	 */
	private static boolean isPluginsConfigExists = false;

	/**
	 * Cleared by checkWriteEnableActions when the security manager refuses writing; isImagePosted
	 * reads it to decide whether a file chooser is needed at all.
	 */
	private boolean writeEnabled = true;
	private boolean popupMenusEnabled = true;

	/**
	 * The menu where plugins should add their menu-items.
	 */
	private transient JMenu toolsMenu = null;

	/**
	 * Set from the devel parameter in molInit.
	 */
	public boolean experimentalEnabled = false;
	/**
	 * Clean dimension, 2 or 3; molLoaded uses it to clean molecules that arrive without
	 * coordinates, and molInit uses it to decide whether the cleanOpts parameter sets the 2D or
	 * the 3D options.
	 */
	private int cleanDim = 2;

	/**
	 * Holds the dispopts bit field, colors, sizes and set visibility used for painting; most
	 * display setters here change it first and then fire events and repaint.
	 */
	public final MolPainterCommon painterCommon = new MolPainterCommon();
	/**
	 * Starts as the painter's own background and is kept in step with it by setMolbg.
	 */
	private Color molbg = painterCommon.getBackground();

	/**
	 * Set by doSetColorScheme only when the chosen scheme differs from the current one; nothing in
	 * this class resets it.
	 */
	protected boolean colorSchemeChangedFromGUI = false;

	// The JDK 1.1 PropertyChangeListeners
	public PropertyChangeSupport changeListeners = null;

	/**
	 * Initialization state machine variable
	 */
	protected int initlevel = 0;
	/**
	 * Non-null when the panel sits in an applet or is the child of a panel that does; it switches
	 * parameter lookup, URL bases, help display and status messages to applet behaviour.
	 */
	protected JApplet applet = null;

	/**
	 * Built in the constructor and handed to each MolLoader through getErrorDisplay.
	 */
	private ErrorDisplay errorDisplay;

	/**
	 * Found lazily by setParentWindow the first time isParentWindowDialog runs, and cached from
	 * then on.
	 */
	protected Window parentWindow = null;
	protected boolean parentIsDialog = false;

	// Java help dialog
	protected JDialog helpDialog = null;
	/**
	 * Set after the first attempt to open the JavaHelp dialog, successful or not, so doHelp()
	 * loads that module at most once.
	 */
	protected boolean javaHelpRequested = false;

	/**
	 * Changed by setAutoScale, the autoscale parameter, the setAutoScale callback verb and the
	 * autoScale GUI property.
	 */
	protected boolean autoScale = false;
	/**
	 * Parameters of the bond regeneration dialog; regenBonds passes them in and reads the edited
	 * values back afterwards, so they persist between uses of the dialog.
	 */
	protected double bondFudge = 1.12;
	protected boolean guessBonds = false;
	/**
	 * One limit per index 0..255; the constructor fills every slot with Integer.MAX_VALUE, meaning
	 * no limit until the dialog sets one.
	 */
	protected int maxBonds[] = new int[256];
	/**
	 * Listeners registered through addMenuBarChangeListener and addActionListener, each added at
	 * most once; actionListeners also receive every event passed to fireActionEvent.
	 */
	protected Vector menuBarChangeListeners = new Vector();
	protected Vector actionListeners = new Vector();
	/**
	 * Fallbacks returned by getHelpURL and getQuickHelpURL when the corresponding parameter is
	 * unset or does not resolve to a classpath resource.
	 */
	protected URL defaultHelpURL = null;
	protected URL defaultQuickHelpURL = null;

	protected transient boolean isSavedBeforeExit = false;
	/**
	 * Set when the constructor receives another MolPanel as container; such a child shares the
	 * parent's applet and settings, cannot enable ini saving, and does not inherit the applet's
	 * mol and cell parameters.
	 */
	private MolPanel parentMolPanel;

	/**
	 * Active and waiting MolLoader objects, guarded by the vector's own monitor; recreated by
	 * initTransient both in the constructor and after deserialization.
	 */
	private transient Vector loaders;
	private int autoAromatize = 0; // 0: none, >0: aromatize, <0: dearomatize
	private int autoHydrogenize = 0; // 0: none, >0: hydrogenize, <0: dehydrogenize
	private boolean autoClean = false;
	/**
	 * Parameter table with lowercase keys; getParameter looks here before asking the applet, and
	 * changeProperty mirrors setter calls into it so getProperties reflects the current state.
	 */
	private Properties properties = new Properties();
	private UserSettings userSettings;
	/**
	 * Reported by isLoadingEnabled; molInit switches it on for applets whose isMyTemplatesEnabled
	 * returns true.
	 */
	private boolean loadingEnabled = true;
	/**
	 * Verbosity level from the debug parameter; any nonzero value prints the INIT and START lines
	 * in init, and positive values also print cache stores and hits.
	 */
	private int debug = 0;
	/**
	 * Format reported by getFormat; the molFormat parameter sets it directly, setFormat sets it
	 * and fires a format event.
	 */
	private String molFormat = "DEFAULT";
	/**
	 * Source editor window created by the first editSource call and reused until closeEditSource
	 * clears it.
	 */
	private CallbackIface edsrcwin = null;
	/**
	 * Queue of work items for run(); each thread started with this panel as Runnable removes
	 * exactly the first element, so an item must be added before its thread starts.
	 */
	private Vector runArgs = new Vector();

	/**
	 * Color chooser panes created on first use and reused, so each dialog keeps its state between
	 * calls.
	 */
	private transient JColorChooser backgroundColorChooserPane = null;
	private transient JColorChooser foregroundColorChooserPane = null;

	/**
	 * Changed only through setFile and setDirectory, which fire file and directory events; the
	 * load/save and multi-molecule save modules start from these values.
	 */
	private File moleculeFile = null;
	private File moleculeDirectory = null;
	/**
	 * Created in the constructor, or earlier by addPropertyChangeListener if that runs first.
	 */
	private SaveImageTool saveImageTool;
	/**
	 * When true, exit may write user settings back after checking for outside changes;
	 * setSaveIniEnabled refuses to set it on a child panel.
	 */
	private boolean saveIniEnabled = false;

	/**
	 * Helper modules loaded through MarvinModule on first use and then reused for the panel's
	 * lifetime.
	 */
	private transient CallbackIface loadsave = null;
	private transient CallbackIface multiMoleculeSave = null;
	private transient CallbackIface olecopy = null;

	/**
	 * Action objects behind every menu built here; initActions creates them before any menu state
	 * is touched.
	 */
	private CommonActions commonActions;
	/**
	 * Passed unchanged to CommonActions when the actions are built.
	 */
	private int[] navmodeMap;
	private String navmodeNoneLabel = null;
	/**
	 * Filled from a document by setGlobalGUIProperties, or rebuilt from the current state by
	 * getGlobalGUIProperties for export.
	 */
	protected transient MPropertyContainer globalGUIProperties;

	/**
	 * Maps each registered Window to an Integer visibility count: 1 means shown, 0 or below means
	 * hidden, and startstop moves every count by one step.
	 */
	private Hashtable vframes = new Hashtable();
	/**
	 * Path to Molecule[] cache filled by molLoaderFinished and read by getFromMolCache; this class
	 * only ever adds entries.
	 */
	private Hashtable molCache = new Hashtable();
	private boolean cacheMols = false;
	/**
	 * Cursor last computed by initCursor; the cursor-setting worker thread reads this field when
	 * it runs.
	 */
	private Cursor cursor = null;
	// navmode -> cursor
	protected final Cursor[] navmodeCursors;
	/**
	 * Nesting depth of busy periods, guarded by molPanelLock; while it is above zero
	 * getCurrentCursor returns the wait cursor.
	 */
	private int waitcount = 0;
	/**
	 * Makes init run the Java runtime check only on its first call.
	 */
	private boolean javaChecked = false;
	/**
	 * Animation rate and delay, reset to 10 and 0 by molInit before their parameters are read.
	 */
	private double animFPS;
	private double animDelay;

	/**
	 * Clipboard shared by all panels, resolved lazily by getMClipboard to the system clipboard or,
	 * when access is denied, to a local one.
	 */
	private static Clipboard mclipboard = null;

	/**
	 * Non-null only when the plugin manager class was instantiated and its init callback returned
	 * a value.
	 */
	private transient CallbackIface pluginManager = null;
	/**
	 * Parallel arrays indexed by plugin number: the action, its group name (null or empty puts it
	 * at the top level of the tools menu) and the group mnemonic, 0 when none.
	 */
	private transient MAction[] pluginActions;
	private transient String[] pluginGroups;
	private transient char[] pluginGroupMnemonics;
	/**
	 * Outermost container location recorded by beginKeyPress and compared by endKeyPress; null
	 * between presses.
	 */
	private Point keyPressWindowLocation = null;
	/**
	 * Script runner module loaded by js on first use and bound to the applet at that time.
	 */
	protected transient MarvinModule jscripter = null;

	/**
	 * Runs once per class load: computes the focus-crash flag, loads the resource bundles in
	 * dependency order, tries to create the helper object and records whether a plugin
	 * configuration exists.
	 */
	static
	{
		String javaVersion = System.getProperty("java.version");
		String osVersion = System.getProperty("os.version");
		String browser = null;
		try {
			// Reading a system property can be refused by a security manager; browser then stays
			// null and the flag below becomes false.
			browser = System.getProperty("browser");
		} catch (SecurityException ex) {
		}
		// True only with a browser system property on macOS, OS version 10.2.x and Java 1.3.1.
		NETSCAPE_FOCUS_CRASH_BUG =
			browser != null &&
			Environment.MACOS &&
			osVersion.startsWith("10.2") &&
			javaVersion.startsWith("1.3.1");

		// GRESOURCES must be assigned before RESOURCES, because getResourceBundle asks
		// getDefaultLocales, which reads GRESOURCES.
		GRESOURCES = getResourceBundle("beldetia/marvin/dict");
		RESOURCES = getResourceBundle(MolPanel.class.getName());
		NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");

		CallbackIface util = null;
		try {
			// Any failure leaves util null; the final field is assigned exactly once below.
			util = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
		} catch (Exception ex) {}
		JAVA12_UTIL = util;

		InputStream is = null;
		is = new ExternalFileLoader("plugins/plugins.properties").openFileOutJar();
		// The plugin configuration is looked for outside the jar first, then as a classpath
		// resource; only its existence matters, so the stream is closed right away.
		if (is == null)
			is = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
		if (is != null) {
			try {
				is.close();
				isPluginsConfigExists = true;
			} catch (IOException ex) {
				System.err.println("Error reading plugin configuration:\n"+
								   "/xjars/plugins.properties.");
			}
		}
	}
	
	/**
	 * The container decides the panel's role: null or an applet gives a root panel that owns a
	 * UserSettings object, while another MolPanel gives a child that shares the parent's applet
	 * and settings and listens to their changes.
	 */
	public MolPanel(Component container, int cleanDim, UserSettings userSettings,
					int[] navmodeMap, String navmodeNoneLabel)
	{
		this.userSettings = userSettings;
		this.navmodeMap = navmodeMap;
		this.navmodeNoneLabel = navmodeNoneLabel;
		if (container == null || container instanceof JApplet) {
			parentMolPanel = null;
			applet = (JApplet)container;
			// A root panel without settings makes its own; outside applets it also tries to load
			// stored settings, inside applets it starts from defaults.
			if (userSettings == null) {
				this.userSettings = new UserSettings();
				if (applet == null)
					this.userSettings.tryToLoad();
			}
			// Owner counting lets exit save settings only when the last owning panel closes.
			this.userSettings.addOwner(this);
		} else if (container instanceof MolPanel) {
			parentMolPanel = (MolPanel)container;
			applet = parentMolPanel.getApplet();
			if (userSettings == null)
				this.userSettings = parentMolPanel.userSettings;
			// Child panels follow settings changes through propertyChange; destroy removes them as
			// listeners again.
			this.userSettings.addPropertyChangeListener(this);
		}

		errorDisplay = new SwingErrorDisplay(this, applet, this);

		// With templates enabled in an applet, the stored tmpls128 value is read into a scratch
		// table; when missing or equal to the bare label it is replaced by one that also lists the
		// custom templates file, otherwise the stored value is put back.
		if (applet != null && isMyTemplatesEnabled()) {
			Properties p = new Properties();
			this.userSettings.tryToLoad(p);
			String tmpls = p.getProperty("tmpls128");
			if (tmpls == null || tmpls.equals("*My Templates*"))
				this.userSettings.put("tmpls128", "*My Templates*beldetia/marvin/templates/custom.t");
			else
				this.userSettings.put("tmpls128", tmpls);
		}
		// Settings are merged into the parameter table after the template adjustment so the
		// adjusted value is included.
		this.userSettings.addWithLCKeysTo(properties);

		cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

		for (int i=0; i<maxBonds.length; i++)
			maxBonds[i] = Integer.MAX_VALUE;

		if (saveImageTool == null)
			saveImageTool = new SaveImageTool(this, this, this);

		// initActions needs userSettings and painterCommon, both ready by now; initTransient then
		// creates the loader list and lock that loading relies on.
		initActions();
		initTransient();

		setCleanDim(cleanDim);

		// One slot per possible value of the three navigation-mode bits, (dispopts & 0x38) >> 3;
		// every slot defaults to the arrow cursor except slots 1, 3 and 4, which get image
		// cursors.
		navmodeCursors = new Cursor[8];
		navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		for (int i=1; i<navmodeCursors.length; i++)
			navmodeCursors[i] = navmodeCursors[0];
		navmodeCursors[1] = loadCursor("zoom_32x32.png");
		navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
		navmodeCursors[3] = loadCursor("rot3d_32x32.png");

		// Only plugin actions are touched by this call, so the panel itself receives plugin action
		// events.
		addActionListenerToMyActions(this);
	}

	private void setParentWindow()
	{
		Component parentComponent;
		// Walks up the parent chain to the first Window; while the panel is not yet in a window
		// parentWindow stays null and the next isParentWindowDialog call searches again.
		for (parentComponent = this;
			 parentComponent != null && !(parentComponent instanceof Window);
			 parentComponent = parentComponent.getParent()) {}

		parentWindow = (Window)parentComponent;
		parentIsDialog = parentComponent instanceof Dialog;
	}

	public boolean isParentWindowDialog()
	{
		if (parentWindow == null)
			setParentWindow();

		return parentIsDialog;
	}

	public Dialog getParentDialog()
	{
		// getParentDialog and getParentFrame split the cached window by type; both return null
		// while the panel is outside any window.
		return isParentWindowDialog() ? (Dialog)parentWindow : null;
	}

	public Frame getParentFrame()
	{
		return isParentWindowDialog() ? null : (Frame)parentWindow;
	}

	private Cursor loadCursor(String file)
	{
		// Loads an image from the common images directory on the classpath and turns it into a
		// cursor through the helper object's createCursor callback.
		return (Cursor)JAVA12_UTIL.callback(
			"createCursor",
			new Object[] {getClass().getResource("/beldetia/marvin/common/images/"+file), this});
	}

	protected MolPanel getParentMolPanel()
	{
		return parentMolPanel;
	}

	/**
	 * Delegate to init(initlevel)
	 */
	public void init()
	{
		// Each call advances initlevel, so successive calls run level 0 (molInit) and then level 1
		// (molStart).
		init(initlevel);
	}

	/**
	 * Runs one initialization stage; any failure, including an unparsable numeric parameter,
	 * empties the panel and is reported through errorDisplay, and the level counter still advances
	 * to initlevel+1.
	 */
	public void init(int initlevel)
	{
		String m = null;
		Throwable t = null;

		try {
			if (initlevel == 0) {
				// Level 0 creates the change-listener support first because the setters called
				// from molInit fire events.
				createVecs();
				setFont(normalFont);

				// The debug level is read before the switch, so it already controls the INIT line
				// printed for this call.
				String ds = getParameter("debug");
				if (ds != null)
					setDebug(Integer.parseInt(ds));
			}
			switch (initlevel) {
			case 0:
				if (debug != 0) {
					String className = getClass().getName();
					// Prints only the simple class name, e.g. INIT Viewer for a subclass named
					// a.b.Viewer.
					String shortName = className.substring(className.lastIndexOf(".")+1);
					System.err.println("INIT "+shortName);
				}
				molInit();
				// Permission checks run after molInit and enable or disable read and write actions
				// according to the security manager.
				checkRead();
				checkWrite();
				break;

			case 1:
				if (debug != 0) {
					String className = getClass().getName();
					String shortName = className.substring(className.lastIndexOf(".")+1);
					System.err.println("START "+shortName);
				}
				molStart();
				break;
			}
		} catch (NumberFormatException ex) {
			// Wraps the NumberFormatException text in a readable sentence; other throwables are
			// reported with a null message.
			m = "cannot read an applet parameter: \"".concat(ex.getMessage()).concat("\" is not a number");
			t = ex;
		} catch (Throwable ex) {
			t = ex;
		}

		if (t != null) {
			// Removes the panel's components before showing the error, so the half-initialized
			// interface is not left on screen.
			removeAll();
			errorDisplay.error(m, t);
		}

		this.initlevel = initlevel+1;

		// The Java runtime check and its warning dialog happen once per panel, at the end of the
		// first init call.
		if (!javaChecked) {
			checkJavaVer();
			javaChecked = true;
		}
	}

	private void checkJavaVer()
	{
		// Warns only for that exact runtime version on Windows.
		if (System.getProperty("java.version").equals("1.4.1_01") && Environment.MSWINDOWS)
			JOptionPane.showMessageDialog(
				this,
				"You are using Marvin with a buggy Java environment (1.4.1_01).\n"+
				"This can cause severe errors during running. Please upgrade\n"+
				"your Java environment or select another one to run Marvin.",
				"Warning",
				JOptionPane.WARNING_MESSAGE);
	}

	public Object getMolPanelLock()
	{
		// Recreates the lock on demand whenever the transient field is null.
		if (molPanelLock == null)
			molPanelLock = new Object();
		return molPanelLock;
	}

	/**
	 * On start, queues loading of each comma-separated path in the loadMols parameter that is not
	 * cached yet; in both directions, every registered window then moves one visibility step.
	 */
	public void startstop(boolean stop)
	{
		if (!stop) {
			// start molecule loading
			String mols = getParameter("loadMols");
			if (mols != null) {
				MStringTokenizer tok = new MStringTokenizer(mols, ',');
				String s;
				// Ids start at 196608, which molLoaderFinished always caches; the id advances for
				// every listed path, cached or not, so each path's id follows its position in the
				// list.
				int id = 196608;
				while ((s = tok.trimNextToken()) != null) {
					if (!molCache.containsKey(s))
						startLoader(s, null, id, false);
					id++;
				}
			}
		}

		// The window map is locked while counts change, so showWindow, hideWindow and unregWindow
		// on other threads wait.
		synchronized (vframes) {
			for (Enumeration e=vframes.keys(); e.hasMoreElements();) {
				Window w = (Window)e.nextElement();
				// Worked example: a shown window (1) goes to 0 on stop and is hidden, then back to
				// 1 on start and shown; a window hidden by hideWindow (0) drops to -1 on stop and
				// only returns to 0 on start, so it stays hidden.
				int d = ((Integer)vframes.get(w)).intValue();
				if (stop)
					d--;
				else
					d++;
				// Counts are capped at 1, so one stop always hides a shown window however many
				// starts came before.
				if (d > 1)
					d = 1;

				// showWindow stores 1 itself; hidden windows keep their changed count for the next
				// call.
				if (d == 1)
					showWindow(w);
				else {
					vframes.put(w, new Integer(d));
					w.setVisible(false);
					w.dispose();
				}
			}
		}
	}

	public void closeWindows()
	{
		unregWindows();
	}

	public boolean isLoadingEnabled()
	{
		return loadingEnabled;
	}

	public void setLoadingEnabled(boolean enabled)
	{
		loadingEnabled = enabled;
	}

	/**
	 * @return <code>true</code> if exiting was canceled by the user, <code>false</code> here
	 */
	public boolean isExitCanceled()
	{
		return false;
	}

	public void destroy()
	{
		// Closes every registered window and releases this panel's ownership of the settings; a
		// child panel also stops listening to them.
		closeWindows();
		userSettings.removeOwner(this);
		if (parentMolPanel != null)
			userSettings.removePropertyChangeListener(this);
	}

	public void exit()
	{
		exit(true);
	}

	public void exit(boolean destroy)
	{
		// Saving is attempted only by the last panel that owns the settings, and only when ini
		// saving or applet templates are enabled.
		boolean myTemplatesEnabled = applet != null && isMyTemplatesEnabled();
		if (userSettings.getOwnerCount() == 1 && (saveIniEnabled || myTemplatesEnabled)) {
			try {
				Properties p = new Properties();
				Vector changes = new Vector();
				// checkBeforeSave fills changes with keys whose stored values differ, as the
				// dialog text reports; a nonempty list requires the user's confirmation. When ini
				// saving is off or this check returns false, only the templates are saved, and
				// only for applets with templates enabled.
				if (saveIniEnabled && userSettings.checkBeforeSave(p, changes)) {
					boolean yes = true;
					if (changes.size() != 0) {
						StringBuffer buf = new StringBuffer();
						buf.append(
							"User preferences file changed, probably by another Marvin process.\n"+
							"Changes:\n");
						for (int i=0; i<changes.size(); i++) {
							String key = (String)changes.elementAt(i);
							// Each changed key is described with the value found in p.
							String desc = UserSettings.getDescription(key, p.getProperty(key));
							buf.append("    - ");
							buf.append(desc);
							buf.append('\n');
						}
						buf.append("Overwrite?");
						yes = JOptionPane.showConfirmDialog(
								  this,
								  buf.toString(),
								  "User Preferences File Changed",
								  JOptionPane.YES_NO_OPTION,
								  JOptionPane.WARNING_MESSAGE
								  ) == JOptionPane.YES_OPTION;
					}
					if (yes)
						userSettings.save("Marvin parameters");
				} else
					if (myTemplatesEnabled)
						saveMyTemplates();
			} catch (Exception ex) {
				System.err.println("Marvin cannot save properties file");
				ex.printStackTrace();
			}
		}
		// Plugin parameter settings are saved on every exit, independent of the settings decision
		// above.
		if (pluginManager != null)
			pluginManager.callback("saveParameterSettings", null);
		// exit(false) saves without tearing the panel down.
		if (destroy)
			destroy();
	}

	public void saveMyTemplates() throws IOException
	{
		userSettings.save("Marvin parameters", true);
	}

	public void loadMyTemplates()
	{
		userSettings.tryToLoadTemplates();
	}

	final protected void unregWindows()
	{
		synchronized (vframes) {
			// Disposes and forgets every registered window; closeWindows and destroy reach this.
			for (Enumeration e=vframes.keys(); e.hasMoreElements();)
				disposeFrame((Window)e.nextElement());
			vframes.clear();
		}
	}

	final public void unregWindow(Window w)
	{
		// Forgets the window entirely, unlike hideWindow, which keeps it registered with count 0
		// so startstop leaves it hidden.
		synchronized (vframes) {
			vframes.remove(w);
			disposeFrame(w);
		}
	}

	final public void showWindow(Window w)
	{
		synchronized (vframes) {
			// Registers the window as shown and, for frames, asks the helper object to restore it
			// from minimized before making it visible.
			vframes.put(w, new Integer(1));
			if (w instanceof Frame && JAVA12_UTIL != null)
				JAVA12_UTIL.callback("unminimizeFrame", w);
			w.setVisible(true);
		}
	}

	final public void hideWindow(Window w)
	{
		if (w != null) {
			synchronized (vframes) {
				vframes.put(w, new Integer(0));
				w.setVisible(false);
				w.dispose();
			}
		}
	}

	final public JApplet getApplet()
	{
		return applet;
	}

	public void setProperties(Properties props)
	{
		// Keys are lowercased so getParameter, which lowercases its argument, finds them; settings
		// are merged afterwards and initialization restarts at level 0.
		for (Enumeration e=props.propertyNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			properties.put(key.toLowerCase(), props.getProperty(key));
		}
		userSettings.addWithLCKeysTo(properties);

		init(0);
	}

	final public Properties getProperties()
	{
		// Returns a copy, so changes by the caller do not reach the panel's table.
		return (Properties)properties.clone();
	}

	final public String getParameter(String name)
	{
		String s = null;
		// Looks up a name or a list of alternatives separated by |, returning the first value
		// found after JavaScript-style unescaping; for each alternative the local table wins over
		// the applet. Example: sketchMolbg2d|sketchMolbg tries sketchmolbg2d first, then
		// sketchmolbg.
		name = name.toLowerCase();
		StringTokenizer tokenizer = new StringTokenizer(name, "|");
		while (tokenizer.hasMoreTokens()) {
			name = tokenizer.nextToken();
			s = properties.getProperty(name);
			// Child panels do not see the applet's mol or cell* parameters; reaching one of those
			// ends the whole lookup with null, even when later alternatives remain.
			if (s == null && applet != null) {
				if (parentMolPanel != null &&
					(name.equals("mol") || name.startsWith("cell")))
				{
					return null;
				}
				s = applet.getParameter(name);
			}
			if (s != null)
				break;
		}
		if (s != null)
			s = EncodingUtil.unescapeJs(s);
		return s;
	}

	/**
	 * Report a bound property change to any registered listeners. For anything but
	 * Object-valued properties the property old and new value should be
	 * encapsulated by the appropriate <code>getXXX()</code> conversion. No event is fired if
	 * old and new are equal and non-<code>null</code>.
	 *
	 * @param propName The programmatic name of the property that was changed.
	 * @param oldValue The old value of the property.
	 * @param newValue The new value of the property.
	 */
	public void firePropertyChangeEvent(String propName, Object oldValue, Object newValue)
	{
		if (changeListeners != null)
			changeListeners.firePropertyChange(propName, oldValue, newValue);
	}

	/**
	 * Adds a listener for the bound properties of the panel, of <code>saveImageTool</code>
	 * (initialized here if needed) and of the user settings.
	 *
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// Registers the listener with the component's own support, with changeListeners, with the
		// image tool and, unless it is the panel itself, with the user settings; changeListeners
		// and the image tool are created here if they do not exist yet.
		createVecs();
		super.addPropertyChangeListener(listener);
		changeListeners.addPropertyChangeListener(listener);
		if (saveImageTool == null)
			saveImageTool = new SaveImageTool(this, this, this);
		saveImageTool.addPropertyChangeListener(listener);
		if (listener != this && userSettings != null)
			userSettings.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		// Removal leaves saveImageTool's registration in place.
		super.removePropertyChangeListener(listener);
		createVecs();
		changeListeners.removePropertyChangeListener(listener);
		userSettings.removePropertyChangeListener(listener);
	}

	public static void setPopupHeavyWeight(Component c)
	{
		// Switches a popup or menu, and recursively every nested submenu, to heavyweight popups;
		// other component types are ignored.
		JPopupMenu popup = null;
		if (c instanceof JPopupMenu)
			popup = (JPopupMenu)c;
		else if (c instanceof JMenu)
			popup = ((JMenu)c).getPopupMenu();
		if (popup != null) {
			popup.setLightWeightPopupEnabled(false);
			for (int i=0; i<popup.getComponentCount(); i++)
				setPopupHeavyWeight(popup.getComponent(i));
		}
	}

	public void addMenuBarChangeListener(MenuBarChangeListener l)
	{
		if (menuBarChangeListeners.contains(l))
			return;

		menuBarChangeListeners.addElement(l);
	}

	public void addActionListener(ActionListener l)
	{
		// A listener is added at most once; it is also attached to every plugin action so plugin
		// menu items reach it.
		if (actionListeners.contains(l))
			return;
		actionListeners.addElement(l);
		addActionListenerToMyActions(l);
	}

	private void addActionListenerToMyActions(ActionListener l)
	{
		if (pluginActions != null)
			for (int i=0; i<pluginActions.length; i++)
				pluginActions[i].addActionListener(l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionListeners.removeElement(l);
		if (pluginActions != null)
			for (int i=0; i<pluginActions.length; i++)
				pluginActions[i].removeActionListener(l);
	}

	public void setBackground(Color bg)
	{
		// Besides the Swing background, records it as the background parameter, fires a background
		// event when listener support exists, and repaints molecules only when the color changed
		// or none was set before.
		Color oldbg = super.getBackground();
		super.setBackground(bg);

		changeProperty("background", ColorParser.toString(bg));
		if (changeListeners != null)
			changeListeners.firePropertyChange("background", oldbg, bg);

		// see addPropertyChangeListener()
		if (oldbg == null || !bg.equals(oldbg))
			repaintMols();
	}

	public abstract int getMolCount();
	public abstract MDocument getDocument(int n);
	public abstract void repaintMolComponent(int d);
	public abstract String getHelpSetLocation();
	protected abstract String getHelpPropertyName();
	protected abstract String getQuickHelpPropertyName();

	public Color getMolbg()
	{
		return molbg;
	}

	public void setMolbg(Color bg)
	{
		// Keeps molbg and the painter background in step; repaint happens only when the color
		// changed or there was no previous one.
		Color oldbg = molbg;
		MolPainterCommon pc = painterCommon;
		molbg = bg;
		pc.setBackground(bg);
		if (changeListeners != null)
			changeListeners.firePropertyChange("molbg", oldbg, bg);

		// see addPropertyChangeListener()
		if (oldbg == null || !bg.equals(oldbg))
			repaintMols();
	}

	final public void setSketchMolbg2d(Color bg)
	{
		// The four sketch/view background setters record the value as a parameter and in settings
		// only; none of them calls setMolbg.
		changeProperty("sketchMolbg2d", ColorParser.toString(bg));
		userSettings.setSketchMolbg2d(bg);
	}

	final public void setSketchMolbg3d(Color bg)
	{
		changeProperty("sketchMolbg3d", ColorParser.toString(bg));
		userSettings.setSketchMolbg3d(bg);
	}

	final public void setViewMolbg2d(Color bg)
	{
		changeProperty("viewMolbg2d", ColorParser.toString(bg));
		userSettings.setViewMolbg2d(bg);
	}

	final public void setViewMolbg3d(Color bg)
	{
		changeProperty("viewMolbg3d", ColorParser.toString(bg));
		userSettings.setViewMolbg3d(bg);
	}

	public abstract Color getDefaultMolbg();
	public abstract void setDefaultMolbg(Color bg);

	public int getDispopts()
	{
		return painterCommon.getDispopts();
	}

	/**
	 * Sets the display options and fires the changes.
	 *
	 * @param saveProperties <code>true</code> - the changes are stored in <code>userSettings</code>,
	 * <code>false</code> otherwise
	 * @param acceptActions <code>true</code> - menu items are updated, <code>false</code> otherwise
	 */
	public void setDispopts(int dispopts, boolean saveProperties, boolean acceptActions)
	{
		// Order matters: menus are synced from the new value, settings are updated by comparing
		// old and new, events fire, and the cursor is refreshed only when the navigation bits 0x38
		// changed, because getCurrentCursor picks the cursor from them.
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setDispopts(dispopts);
		if (acceptActions)
			setDispoptsMenuItems();
		if (saveProperties)
			changeUserDispoptsProperties(oldDispopts, dispopts);
		// fireDispoptsChange returns false when nothing changed, which also skips the repaint.
		if (fireDispoptsChange(oldDispopts))
			repaintMols();

		if ((oldDispopts & 0x38) != (dispopts & 0x38))
			initCursor();
	}

	public String getImplicitH()
	{
		return painterCommon.getImplicitH();
	}

	public boolean isImplicitHEnabled()
	{
		return painterCommon.isImplicitHEnabled();
	}

	public void setSketchImplicitH(String value)
	{
		// The returned flags are discarded; only the call's exceptions or side effects matter
		// before the value is stored.
		MolPainterCommon.getImplicitHFlagsOf(value);

		changeProperty("sketchImplicitH", value);
		userSettings.setSketchImplicitH(value);
	}

	public void setViewImplicitH(String value)
	{
		MolPainterCommon.getImplicitHFlagsOf(value);

		changeProperty("viewImplicitH", value);
		userSettings.setViewImplicitH(value);
	}

	/**
	 * @see DispOptConsts#IMPLICITH_LEVELS
	 */
	protected abstract String getDefaultImplicitHPropertyName();
	public abstract String getDefaultImplicitH();
	public abstract void setDefaultImplicitH(String value);

	public String getAnyBond()
	{
		return painterCommon.getAnyBond();
	}

	public void setAnyBond(String value)
	{
		// Changes only the painter's any-bond bits and relies on fireDispoptsChange to report and
		// repaint; unlike setDispopts it updates neither menus nor settings.
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setAnyBond(value);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void setSketchAnyBond(String value)
	{
		MolPainterCommon.getAnyBondFlagsOf(value);
		changeProperty("sketchAnyBond", value);
		userSettings.setSketchAnyBond(value);
	}

	public void setViewAnyBond(String value)
	{
		MolPainterCommon.getAnyBondFlagsOf(value);
		changeProperty("viewAnyBond", value);
		userSettings.setViewAnyBond(value);
	}

	/**
	 * @return return one of the values in <code>ANYBOND_STYLES</code>
	 * @see DispOptConsts#ANYBOND_STYLES
	 */
	public abstract String getDefaultAnyBond();
	public abstract String getDefaultAnyBondPropertyName();

	public boolean isAtomSetVisible(int idx)
	{
		// Each atom set index 0..63 is one bit of a long, and a set bit means invisible; e.g. idx
		// 3 tests bit value 8 (1L << 3).
		return (painterCommon.invisibleSets & (1L << idx)) == 0;
	}

	/**
	 * This method initiates repaint.
	 *
	 * @see #repaintMols()
	 */
	public void setAtomSetVisible(int idx, boolean visible)
	{
		long is = painterCommon.invisibleSets;
		long bit = 1L << idx;
		// Clears the bit to show and sets it to hide; e.g. hiding set 2 when the mask is 0 gives
		// 4.
		setInvisibleSets(visible ? (is & ~bit) : (is | bit));
	}

	public long getInvisibleSets()
	{
		return painterCommon.invisibleSets;
	}

	/**
	 * This method initiates repaint.
	 *
	 * @see #repaintMols
	 */
	public void setInvisibleSets(long invisibleSets)
	{
		// Needs changeListeners, which init(0) or addPropertyChangeListener create; an unchanged
		// mask does nothing.
		long oldSets = painterCommon.invisibleSets;
		if (oldSets != invisibleSets) {
			painterCommon.invisibleSets = invisibleSets;
			changeListeners.firePropertyChange(
				"invisibleSets", new Long(oldSets), new Long(invisibleSets));
			repaintMols();
		}
	}

	public Color getAtomSetColor(int key)
	{
		return painterCommon.getAtomSetColor(key, null);
	}

	/**
	 * This method initiates repaint.
	 *
	 * @see #repaintMols()
	 */
	public void setAtomSetColor(int key, Color value)
	{
		// Repaints only when the color differs from the current one; a null value throws from
		// equals.
		if (!value.equals(painterCommon.getAtomSetColor(key, null))) {
			painterCommon.setAtomSetColor(key, value);
			repaintMols();
		}
	}

	public Color getBondSetColor(int key)
	{
		return painterCommon.getBondSetColor(key, null);
	}

	/**
	 * This method initiates repaint.
	 *
	 * @see #repaintMols()
	 */
	public void setBondSetColor(int key, Color value)
	{
		// Only bond set keys 1..63 are accepted here.
		if (key < 1 || key > 63)
			throw new IllegalArgumentException("invalid bond set sequence number " + key);
		if (!value.equals(painterCommon.getBondSetColor(key, null))) {
			painterCommon.setBondSetColor(key, value);
			repaintMols();
		}
	}

	/**
	 * Advances the transform mode to the next mode, in a cycle fashion.
	 *
	 * @see #repaintMolComponent(int)
	 */
	protected abstract void nextTransformMode();

	public void setAtomsize(double val)
	{
		// Only settings and the parameter table change here; painterCommon is left as it is,
		// unlike the thickness and radius setters below.
		userSettings.setAtomSize(val);
		changeProperty("atomsize", String.valueOf(val));
	}

	public double getBondSpacing()
	{
		return painterCommon.getBondSpacing();
	}

	public void setBondSpacing(double val)
	{
		painterCommon.setBondSpacing(val);
		userSettings.setBondSpacing(val);
		changeProperty("bondSpacing", String.valueOf(val));
	}

	public void setAtomFont(Font value)
	{
		painterCommon.setBaseFont(value);
		userSettings.setAtomFont(value);
		changeProperty("atomFont", value.getFamily());
	}

	public boolean getAutoScale()
	{
		return autoScale;
	}

	public void setAutoScale(boolean value)
	{
		// Fires autoscale after updating the field; needs changeListeners to exist.
		Boolean old = Boolean.valueOf(autoScale);
		autoScale = value;
		changeProperty("autoscale", String.valueOf(value));
		changeListeners.firePropertyChange("autoscale", old, Boolean.valueOf(value));
	}

	public void setWireThickness(double val)
	{
		painterCommon.setWireThickness(val);
		userSettings.setWireThickness(val);
		changeProperty("wireThickness", String.valueOf(val));
	}

	public void setStickThickness(double val)
	{
		painterCommon.setStickThickness(val);
		userSettings.setStickThickness(val);
		changeProperty("stickThickness", String.valueOf(val));
	}

	public double getBallRadius()
	{
		return painterCommon.getBallRadius();
	}

	public void setBallRadius(double val)
	{
		painterCommon.setBallRadius(val);
		userSettings.setBallRadius(val);
		changeProperty("ballRadius", String.valueOf(val));
	}

	public String getFormat()
	{
		return molFormat;
	}

	public void setFormat(String format)
	{
		// Creates listener support first, so this setter can fire before init has run.
		createVecs();
		String oldf = molFormat;
		molFormat = format;
		changeProperty("format", format);
		changeListeners.firePropertyChange("format", oldf, molFormat = format);
	}

	public int getChiralitySupport()
	{
		return painterCommon.getChiralitySupport();
	}

	public boolean isAtomSymbolsVisible()
	{
		// Bit 0x400 of dispopts is the atom-symbol flag.
		return (painterCommon.getDispopts() & 0x400) != 0;
	}

	public void setAtomSymbolsVisible(boolean val)
	{
		int newval = val ? 0x400 : 0;
		// & binds tighter than |, so this clears 0x400 and then ORs in the new value.
		setDispopts(painterCommon.getDispopts()&~0x400 | newval, false, true);
	}

	public final void startLoader(String path, String format, long id, boolean sync)
	{
		InputStream is = null;
		// Starts or queues a MolLoader for path under the given id; each loader holds one busy
		// count, released when it is killed, when it cannot be created, or when its second run
		// reaches molLoaderFinished.
		if (path == null || path.trim().length() == 0)
			return;

		// Asynchronous loads split options off the path (format becomes empty when none is given)
		// and try the path as a classpath resource first; synchronous loads leave both to the
		// loader.
		if (!sync) {
			if (format == null) {
				String[] ss = MFileFormatUtil.splitFileAndOptions(path);
				path = ss[0];
				format = ss[1] == null ? "" : ss[1];
			}
			is = tryToGetResource(path);
		}

		beginHourglass();
		MolLoader loader = null;
		try {
			loader = createLoader(is, path, id, format, sync);
		} catch (SecurityException ex) {
			errorDisplay.error(
				"Cannot load molecule file "+path+"\n\n"+NEW_THREAD_BUG_DESC,
				ex);
		} catch (MalformedURLException ex) {
			errorDisplay.error(
				"Cannot form valid URL for molecule file loading.\n"+
				"Filename: "+path+"\n"+
				"Internal molecule id: "+id,
				ex);
		} finally {
			// If no loader could be created the busy count taken above is released at once.
			if (loader == null) {
				endHourglass();
				return;
			}
		}

		int n;
		synchronized (loaders) {
			// A loader with the same id replaces any earlier one; the replaced loaders' busy
			// counts are released after the lock is left.
			n = killLoaders0(id, id);
			loaders.addElement(loader);

			// Loaders that already hold their contents run on the calling thread; URL loaders get
			// a thread only while fewer than two loaders are alive, e.g. with two threads running
			// n2 is 2 and the new loader waits for molLoaderFinished to start it.
			if (loader.contentsSpecified())
				loader.run();
			else {
				// start max 2 threads for loading url
				int n2 = 0;
				for (int i=0; i<loaders.size(); i++)
					if (((MolLoader)loaders.elementAt(i)).isAlive())
						n2++;
				if (n2 < 2)
					loader.startThread();
			}
		}
		// Releases the busy counts of replaced loaders outside the loaders lock.
		for (int i=0; i<n; i++)
			endHourglass();
	}

	public double getAnimFPS()
	{
		return animFPS;
	}

	public void setAnimFPS(double fps)
	{
		Double old = new Double(animFPS);
		animFPS = fps;
		Double neww = new Double(fps);
		changeListeners.firePropertyChange("animFPS", old, neww);
	}

	public double getAnimDelay()
	{
		return animDelay;
	}

	public void setAnimDelay(double delay)
	{
		Double old = new Double(animDelay);
		animDelay = delay;
		Double neww = new Double(delay);
		changeListeners.firePropertyChange("animDelay", old, neww);
	}

	public CommonActions getCommonActions()
	{
		return commonActions;
	}

	protected abstract void repaintMols();

	/**
	 * Called from <code>setDispopts</code> to update the corresponding user settings variables.
	 *
	 * @see DispOptConsts
	 */
	private void changeUserDispoptsProperties(int oldDispopts, int newDispopts)
	{
		// Each block compares one bit field of the old and new dispopts and, when it differs,
		// stores the field's text form in userSettings and the parameter table. Example for bits
		// 0..1: a new value of 2 stores IMPLICITH_LEVELS[2] under the subclass's implicit-H
		// property name.
		if ((newDispopts&3) != (oldDispopts&3)) {
			String name = getDefaultImplicitHPropertyName();
			String value = IMPLICITH_LEVELS[newDispopts&3];
			userSettings.put(name, value);
			changeProperty(name, value);
		}

		if ((newDispopts&4) != (oldDispopts&4)) {
			String name = getDefaultExplicitHPropertyName();
			// A null property name, the default from getDefaultExplicitHPropertyName, skips
			// storing this field.
			if (name != null) {
				String value = (newDispopts&4) != 0 ? "on" : "off";
				userSettings.put(name, value);
				changeProperty(name, value);
			}
		}

		if ((newDispopts&0xc0) != (oldDispopts&0xc0)) {
			String name = getDefaultColorSchemePropertyName();
			// Color scheme is bits 6..7; e.g. dispopts 0x80 gives index 2.
			String value = COLOR_SCHEMES[(newDispopts&0xc0) >> 6];
			userSettings.put(name, value);
			changeProperty(name, value);
		}

		if ((newDispopts&0xe0000) != (oldDispopts&0xe0000)) {
			String name = getDefaultRenderingPropertyName();
			// Rendering is bits 17..19; e.g. 0x40000 >> 17 gives index 2.
			String value = RENDERING_STYLES[(newDispopts&0xe0000) >> 17];
			userSettings.put(name, value);
			changeProperty(name, value);
		}

		if ((newDispopts&0x600000) != (oldDispopts&0x600000)) {
			String name = getDefaultAnyBondPropertyName();
			if (name != null) {
				// Any-bond style is bits 21..22, stored only when the subclass names a property.
				String value = ANYBOND_STYLES[(newDispopts&0x600000) >> 21];
				userSettings.put(name, value);
				changeProperty(name, value);
			}
		}

		if ((newDispopts&0x100000) != (oldDispopts&0x100000)) {
			String name = "downWedge";
			// Down-wedge mode is bit 20, stored under a fixed property name like the chirality and
			// absolute-label fields below.
			String value = DOWNWEDGE_MODES[(newDispopts&0x100000) >> 20];
			userSettings.put(name, value);
			changeProperty(name, value);
		}

		if ((newDispopts&0xc000) != (oldDispopts&0xc000)) {
			String name = "chiralitySupport";
			// Chirality support is bits 14..15; e.g. 0x8000 >> 14 gives index 2.
			String value = RS_OPTIONS[(newDispopts&0xc000) >> 14];
			userSettings.put(name, value);
			changeProperty(name, value);
		}

		if ((newDispopts&0x2000000) != (oldDispopts&0x2000000)) {
			String name = "absLabelVisible";
			String value = (newDispopts&0x2000000) != 0 ? "on" : "off";
			userSettings.put(name, value);
			changeProperty(name, value);
		}
	}

	/**
	 * Compares the parameterized <code>dispopts</code> to that are stored in <code>painterCommon</code>
	 * and fires associated event for each changed values.
	 *
	 * @return returns <code>true</code> if <code>dispopts</code> different from the stored one, otherwise
	 * it returns <code>false</code>
	 * @see DispOptConsts
	 */
	protected boolean fireDispoptsChange(int oldDispopts)
	{
		// Fires one event per display field with old and new values; PropertyChangeSupport drops
		// events whose values are equal and non-null, so listeners hear only fields that changed.
		int newDispopts = painterCommon.getDispopts();
		if (oldDispopts == newDispopts)
			return false;

		createVecs();

		changeListeners.firePropertyChange(
			"implicitH", IMPLICITH_LEVELS[oldDispopts&3], IMPLICITH_LEVELS[newDispopts&3]);

		changeListeners.firePropertyChange(
			"explicitH",
			new Boolean((oldDispopts&4) != 0),
			new Boolean((newDispopts&4) != 0));

		// Navigation mode is bits 3..5; e.g. 0x10 >> 3 selects MM_MODES[2].
		changeListeners.firePropertyChange(
			"navmode",
			MM_MODES[(oldDispopts&0x38)>>3],
			MM_MODES[(newDispopts&0x38)>>3]);

		changeListeners.firePropertyChange(
			"colorScheme",
			COLOR_SCHEMES[(oldDispopts&0xc0) >> 6],
			COLOR_SCHEMES[(newDispopts&0xc0) >> 6]);

		changeListeners.firePropertyChange(
			"setColoringEnabled",
			new Boolean((oldDispopts&0x100) != 0),
			new Boolean((newDispopts&0x100) != 0));

		changeListeners.firePropertyChange(
			"grinvVisible",
			new Boolean((oldDispopts&0x200) != 0),
			new Boolean((newDispopts&0x200) != 0));

		changeListeners.firePropertyChange(
			"atomNumbersVisible",
			new Boolean((oldDispopts&0x800) != 0),
			new Boolean((newDispopts&0x800) != 0));

		changeListeners.firePropertyChange(
			"atomMappingVisible",
			new Boolean((oldDispopts&0x1000) != 0),
			new Boolean((newDispopts&0x1000) != 0));

		changeListeners.firePropertyChange(
			"lonePairsVisible",
			new Boolean((oldDispopts&0x1000000) != 0),
			new Boolean((newDispopts&0x1000000) != 0));

		changeListeners.firePropertyChange(
			"bondLengthVisible",
			new Boolean((oldDispopts&0x2000) != 0),
			new Boolean((newDispopts&0x2000) != 0));

		changeListeners.firePropertyChange(
			"rgroupsVisible",
			new Boolean((oldDispopts&0x4000000) != 0),
			new Boolean((newDispopts&0x4000000) != 0));

		changeListeners.firePropertyChange(
			"ezVisible",
			new Boolean((oldDispopts&0x10000) != 0),
			new Boolean((newDispopts&0x10000) != 0));

		changeListeners.firePropertyChange(
			"atomSymbolsVisible",
			new Boolean((oldDispopts&0x400) != 0),
			new Boolean((newDispopts&0x400) != 0));

		changeListeners.firePropertyChange(
			"rendering",
			RENDERING_STYLES[(oldDispopts&0xe0000)>>17],
			RENDERING_STYLES[(newDispopts&0xe0000)>>17]);

		// Display quality is the single bit 23, reported as 0 or 1.
		changeListeners.firePropertyChange(
			"dispQuality",
			new Integer((oldDispopts&0x800000)>>23),
			new Integer((newDispopts&0x800000)>>23));

		changeListeners.firePropertyChange(
			"downWedge",
			DOWNWEDGE_MODES[(oldDispopts&0x100000)>>20],
			DOWNWEDGE_MODES[(newDispopts&0x100000)>>20]);

		changeListeners.firePropertyChange(
			"anyBond",
			ANYBOND_STYLES[(oldDispopts&0x600000)>>21],
			ANYBOND_STYLES[(newDispopts&0x600000)>>21]);

		int oldChir = (oldDispopts&0xc000)>>14;
		int newChir = (newDispopts&0xc000)>>14;
		// Chirality is compared explicitly before firing.
		if (oldChir != newChir)
			changeListeners.firePropertyChange("chiralitySupport", new Integer(oldChir), new Integer(newChir));

		changeListeners.firePropertyChange(
			"absLabelVisible",
			new Boolean((oldDispopts&0x2000000) != 0),
			new Boolean((newDispopts&0x2000000) != 0));
		return true;
	}

	private void setDispoptsMenuItems()
	{
		// Pushes the current dispopts into the display-option actions and enables the implicit-H
		// actions only when the painter reports them enabled.
		int dispopts = painterCommon.getDispopts();
		createVecs();
		DispOptsActions dispOptsActions = commonActions.getDispOptsActions();
		dispOptsActions.setDispOpts(dispopts);
		dispOptsActions.getImplicitHActions().setEnabled(painterCommon.isImplicitHEnabled());
	}

	private InputStream tryToGetResource(String name)
	{
		InputStream is = null;
		// Only names that look like files or URLs are tried. Inside an applet the name is resolved
		// against the applet class as given; otherwise a missing leading slash is added so lookup
		// starts at the classpath root. Any failure yields null, which makes createLoader build a
		// URL loader instead.
		if (MFileFormatUtil.isURLOrFileName(name)) {
			beginHourglass();
			try {
				is = (applet != null ? applet : this).getClass().getResourceAsStream(
						 applet != null || name.startsWith("/") ? name : "/".concat(name));
			} catch (Exception ex) {
			} finally {
				// The busy count covers only the resource lookup.
				endHourglass();
			}
		}
		return is;
	}

	/**
	 * Reads every molecule of a file, or one combined molecule when the multi-set option bit is
	 * set; returns null on errors, which are shown in dialogs, and when the file holds no
	 * molecule.
	 */
	protected Molecule[] readMols(File f, String format)
	{
		MolInputStream is = null;
		FileInputStream fis = null;
		MRecordImporter mri = null;
		int opts = 0;
		try {
			// The format string is split into format and options; preprocessing returns option
			// bits, of which bit 1 selects multi-set reading below.
			String[] ss = MFileFormatUtil.splitFormatAndOptions(format);
			opts = MFileFormatUtil.preprocessFormatAndOptions(ss);
			fis = new FileInputStream(f);
			is = new MolInputStream(fis, ss[0]);
			mri = MolLoader.createImporter(is, ss[1], debug);
		} catch (SecurityException ex) {
			JOptionPane.showMessageDialog(
				this, "Cannot load file "+f.getName()+":\n"+ex.toString(),
				"Security error", JOptionPane.ERROR_MESSAGE);
		} catch (IncompatibleClassChangeError ex) {
			errorDisplay.error(ex);
		} catch (FileNotFoundException ex) {
			JOptionPane.showMessageDialog(
				this, "File "+f.getName()+" not found",
				"File not found", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(
				this, "Cannot read file "+f.getName()+"\n"+ex.toString(),
				"File not found", JOptionPane.ERROR_MESSAGE);
		}
		if (mri != null) {
			Molecule mol = mri.createMol();
			Molecule[] mols;

			try {
				// multi-set option
				if ((opts & 1) != 0) {
					if ((mol = MolLoader.readMultiSet(mri, mol)) != null) {
						mols = new Molecule[1];
						mols[0] = mol;
						return mols;
					}
					return null;
				}

				Vector v = new Vector();
				// readMol fills the given molecule and returns null at end of input; a fresh
				// molecule is created after each record so stored ones are not overwritten.
				while (mri.readMol(mol) != null) {
					v.addElement(mol);
					mol = mri.createMol();
				}

				if (v.size() <= 0)
					return null;

				mols = new Molecule[v.size()];
				v.copyInto(mols);
				return mols;
			} catch (MRecordParseException ex) {
				JOptionPane.showMessageDialog(
					this,
					"Cannot split file into records: "+f.getName()+"\n"+
						"Error in line "+is.getLineCount()+"\n"+
						ex.toString(),
					"Read error", JOptionPane.ERROR_MESSAGE);
			} catch (MolFormatException ex) {
				JOptionPane.showMessageDialog(
					this,
					"Cannot read molecule from file "+f.getName()+"\n"+
						"Error in line "+is.getLineCount()+"\n"+
						ex.toString(),
					"Read error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(
					this,
					"Cannot read file "+f.getName()+"\n"+
						"Error in line "+is.getLineCount()+"\n"+
						ex.toString(),
					"Read error", JOptionPane.ERROR_MESSAGE);
			} finally {
				// The file stream is closed on the success and error paths; when no importer was
				// created it is closed below.
				closeStream(fis);
			}
		}
		closeStream(fis);
		return null;
	}

	private static void closeStream(InputStream in)
	{
		// Close errors are ignored.
		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {}
		}
	}

	private MolLoader createLoader(InputStream is, String path, long id, String format, boolean sync)
		throws MalformedURLException, SecurityException
	{
		MolLoader loader = null;
		// Ids from 65792 up to 66046 get the S option appended: a null format becomes S, mol
		// becomes mol,S and an empty format becomes S.
		if (id >= 65792L && id < 66047L) {
			if (format == null)
				format = "S";
			else {
				if (format.length() > 0)
					format += ",";
				format += "S";
			}
		}

		if (is != null) {
			String[] ss = MFileFormatUtil.splitFormatAndOptions(format);
			// Without an explicit format part, a format that cannot be guessed from content is
			// taken from the path and the string rebuilt as format:options.
			if (ss[0] == null && (ss[0] = MFileFormatUtil.getUnguessableFormat(path)) != null) {
				format = ss[0]+":";
				if (ss[1] != null)
					format += ss[1];
			}
			loader = new MolLoader(is, format, id, this, getErrorDisplay(), this, sync, getDebug());
		} else {
			// URL loaders outside applets have no base; in applets, paths under the templates
			// directory prefix resolve against the code base and others against the document base.
			URL base =
				applet == null ? null :
					!path.startsWith("beldetia/marvin/templates/") ?
							applet.getDocumentBase() : applet.getCodeBase();
			loader = new MolLoader(base, path, id, this, getErrorDisplay(), this, format, sync, getDebug());
		}
		return loader;
	}

	final protected void killLoaders(long from, long to)
	{
		// Public entry that also releases the busy counts of the removed loaders.
		int n = killLoaders0(from, to);
		for (int i=0; i<n; i++)
			endHourglass();
	}

	final private int killLoaders0(long from, long to)
	{
		// Removes and stops every loader whose id lies in [from, to], walking backwards so
		// removals do not skip entries; returns how many were removed so the caller can release
		// that many busy counts outside the lock.
		int n = 0;

		synchronized (loaders) {
			for (int i=loaders.size()-1; i>=0; i--) {
				MolLoader loader = (MolLoader)loaders.elementAt(i);
				long id = loader.getId();
				if (id >= from && id <= to) {
					loaders.removeElementAt(i);
					n++;
					loader.die();
				}
			}
		}
		return n;
	}

	public File getFile()
	{
		return moleculeFile;
	}

	public Color showBackgroundColorChooserDialog(Component parent, Color initial)
	{
		// The pane is created on first use and kept for later calls.
		JColorChooser cp = backgroundColorChooserPane;
		if (cp == null)
			backgroundColorChooserPane = cp = new JColorChooser();
		return SwingUtil.showColorChooserDialog(parent, "Choose Background Color", initial, cp);
	}

	public JColorChooser getForegroundColorChooser()
	{
		JColorChooser cp = foregroundColorChooserPane;
		if (cp == null)
			foregroundColorChooserPane = cp = new JColorChooser();
		return cp;
	}

	public Color chooseForegroundColor(Component parent, Color initial)
	{
		// chooseColor fills cps[0] when no pane exists yet; that pane is kept for later calls.
		JColorChooser[] cps = new JColorChooser[1];
		cps[0] = foregroundColorChooserPane;
		Color color = chooseColor(parent, initial, cps);
		if (foregroundColorChooserPane == null)
			foregroundColorChooserPane = cps[0];
		return color;
	}

	/**
	 * @param cps input,output
	 */
	public static Color chooseColor(Component parent, Color initial, JColorChooser[] cps)
	{
		String title = RESOURCES.getString("colorChooseDialogTitle");
		// cps must be a one-element array; a null slot is filled with a new pane that the caller
		// can keep.
		JColorChooser cp = cps != null && cps.length == 1 ? cps[0] : null;
		if (cp == null)
			cps[0] = cp = new JColorChooser();
		return SwingUtil.showColorChooserDialog(parent, title, initial, cp);
	}

	/**
	 * A <code>null</code> file also resets the directory; a directory sets only the directory.
	 *
	 * @param file the molecule file or directory, may be <code>null</code>
	 */
	public void setFile(File file)
	{
		// Needs changeListeners; e.g. a file /data/a.mol sets the file and the directory /data,
		// then fires file with the old file.
		File oldf = moleculeFile;
		if (file == null) {
			moleculeFile = null;
			setDirectory(null);
		}
		else if (file.isDirectory()) {
			moleculeFile = null;
			setDirectory(file);
		}
		else {
			moleculeFile = file;
			String dir = file.getParent();
			setDirectory(dir != null ? new File(dir) : null);
		}
		changeListeners.firePropertyChange("file", oldf, file);
	}

	public File getDirectory()
	{
		return moleculeDirectory;
	}

	final public void setDirectory(File dir)
	{
		File oldDirectory = moleculeDirectory;
		// Fires directory with the old and the just-assigned value; needs changeListeners.
		changeListeners.firePropertyChange("directory", oldDirectory, moleculeDirectory = dir);
	}

	final public SaveImageTool getSaveImageTool()
	{
		return saveImageTool;
	}

	/**
	 * @return <code>true</code> if the loader was already removed, <code>false</code> otherwise
	 * @see MolLoader#finished()
	 */
	public boolean molLoaderFinished(MolLoader ml)
	{
		// Called twice per loader: after the background load, and after initSecondRun schedules
		// the loader on the event thread. The first call caches results, removes the loader and
		// starts a waiting one; the second releases the loader's busy count.
		long id = ml.getId();
		File path = ml.getFile();
		boolean temp;

		// Only the second run of the id 0 loader with a file updates the panel's current file and
		// that of the load/save module.
		if (path != null && id == 0 && ml.isSecondRun()) {
			synchronized (getMolPanelLock()) {
				setFile(path);
				if (loadsave != null)
					loadsave.callback("setFile", path);
			}
		}

		if (!ml.isSecondRun()) {
			// Ids in [196608, 262144) are always cached, matching the ids startstop uses for
			// loadMols; other results are cached only when cacheMols is set.
			temp =
				id >= 196608L &&
				id < 262144L;

			if (!ml.isSecondRun()) {
				Molecule[] mols = ml.getMols();
				String key = ml.getPath();

				if ((temp || cacheMols) && key != null && mols != null) {
					int n = molCache.size();
					molCache.put(key, mols);
					if (debug > 0 && molCache.size() > n)
						System.err.println("CACHE <-- "+key);
				}
			}

			synchronized (loaders) {
				int n = loaders.size();
				loaders.removeElement(ml);
				// If the list did not shrink, killLoaders0 already removed the loader and released
				// its busy count, so no second run is scheduled.
				if (loaders.size() == n-1) {
					// Starts the first loader that has no running thread, taking the finished
					// one's place.
					for (Enumeration e=loaders.elements(); e.hasMoreElements();) {
						MolLoader loader = (MolLoader)e.nextElement();
						if (!loader.isAlive()) {
							loader.startThread();
							break;
						}
					}
				} else {
					// die() was called
					return true;
				}
			}

			// The second run happens on the event thread and ends with another call to this
			// method.
			ml.initSecondRun(this, this);
			SwingUtilities.invokeLater(ml);
			return false;
		}

		// Balances the beginHourglass taken in startLoader.
		endHourglass();
		return false;
	}

	public Molecule[] getFromMolCache(String path)
	{
		// Unknown paths give null; a hit is printed when debug is positive.
		Object o = molCache.get(path);
		if (o != null)
			if (debug > 0)
				System.err.println("CACHE --> "+path);
		return (Molecule[])o;
	}

	public Object callback(String verb, Object arg)
	{
		// Verbs used by loaders and helper modules; unknown verbs and the verbs that only perform
		// an action return null.
		if (verb.equals("setFileFromLoadSave")) {
			// Takes the file chosen in the load/save module and announces it with an action event
			// whose command is file.
			setFile((File)loadsave.callback("getFile", null));
			fireActionEvent(new ActionEvent(this, 0, "file"));
		} else if (verb.equals("getParameter"))
			return getParameter((String)arg);
		else if (verb.equals("setAutoScale"))
			setAutoScale(((Boolean)arg).booleanValue());
		else if (verb.equals("getApplet"))
			return getApplet();
		else if (verb.equals("getDebug"))
			return new Integer(debug);
		return null;
	}

	final protected void fireActionEvent(ActionEvent e)
	{
		// Delivers synchronously, in registration order.
		for (int i=0; i<actionListeners.size(); i++) {
			ActionListener l = (ActionListener)actionListeners.elementAt(i);
			l.actionPerformed(e);
		}
	}

	public void setMarvinViewVisible(boolean edit, MDocument doc, String molTitle, String fileName)
	{
		CallbackIface f = null;
		try {
			f = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		}
		if (f != null) {
			// Opens a view frame module on the document; newPanel gets mode 3 for editing or 2 for
			// viewing, plus the file name.
			f.callback("setIndex", new Integer(0));
			f.callback("setMolPanel", this);
			f.callback("setSketchDoc", doc);
			f.callback("setText", molTitle);
			f.callback("newPanel", new Object[] {new Integer(edit ? 3 : 2), fileName});
		}
	}

	public final void run()
	{
		String[] a = null;
		final Object x;
		// Each worker thread removes the oldest queued item and acts on its shape: a setCursor
		// pair is applied on the event thread, a String[] is an error message and title shown in a
		// dialog, and a clean or runPlugin array runs under the busy cursor.
		synchronized (runArgs) {
			x = runArgs.elementAt(0);
			runArgs.removeElementAt(0);
		}

		if (x instanceof Object[] && ((Object[])x)[0].equals("MRV-setCursor")) {
			final Component c = (Component)((Object[])x)[1];
			try {
				// invokeAndWait keeps this worker blocked until Swing has applied the cursor held
				// in the cursor field.
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run()
						{
							setMarvinCursor(cursor, c);
						}
					}
				);
			} catch (InterruptedException ex) {
				System.err.println("MolPanel.run: invokeAndWait: "+ex.toString());
			} catch (InvocationTargetException ex) {
				System.err.println("MolPanel.run: invokeAndWait: "+ex.toString());
			}
		} else if (x instanceof String[]) {
			a = (String[])x;
		} else if (x instanceof Object[]) {
			Object[] args = (Object[])x;
			beginHourglass();
			try {
				if (args[0].equals("clean"))
					clean(((Integer)args[1]).intValue());
				else if (args[0].equals("runPlugin")) {
					String file = (String)args[1];
					Molecule mol = (Molecule)args[2];
					Integer n = (Integer)args[3];
					String licenseEnv = (String)args[4];
					try {
						// The tools menu, disabled by runPluginAction, is re-enabled even when the
						// plugin fails.
						pluginManager.callback("runPlugin", new Object[] {file, mol, n, licenseEnv});
					} finally {
						if (toolsMenu != null)
							toolsMenu.setEnabled(true);
					}
				}
			} finally {
				endHourglass();
			}
		}
		if (a != null)
			JOptionPane.showMessageDialog(null, a[0], a[1], JOptionPane.ERROR_MESSAGE);
	}

	public final void lostOwnership(Clipboard clipboard, Transferable transferable)
	{
		if (debug > 0)
			System.err.println("lostOwnership");
	}

	/**
	 * Save Image as...
	 */
	public abstract void doSaveImage();

	/**
	 * Open with MarvinSpace Viewer.
	 * @see #loadMSpaceViewer()
	 * @see beldetia.marvin.space.gui.MSpace
	 */
	public abstract void doOpenMSpace();
	public abstract void doSource();

	/**
	 * Copies the selection or the document to the clipboard.
	 */
	public abstract void doCopy();

	/**
	 * Copies the molecule graph in SMILES format to the clipboard.
	 */
	public abstract void doCopySMILES();

	/**
	 * Copies using the <code>copyAsFormat</code> user setting.
	 */
	public abstract void doCopyAs();

	/**
	 * Pastes the clipboard contents.
	 *
	 * @see #getMClipboardMol
	 */
	public abstract void doPaste();

	/**
	 * @param clean if <code>true</code> then aromatize already aromatized molecules,
	 * otherwise keep them unchanged and calculate aromaticity of aliphatic molecules
	 */
	public abstract void doAromatize(boolean clean);

	final public void doAromatizeMethod(int method)
	{
		// The method is stored first so doAromatize uses it.
		setAromatizeMethod(method);
		doAromatize(true);
	}

	/**
	 * @see UserSettings#setAromatizeMethod
	 */
	public void setAromatizeMethod(int method)
	{
		userSettings.setAromatizeMethod(method);
		// Keeps the radio menu items in step with the stored method.
		commonActions.getAromatizeMethodActions().setValue(new Integer(method));
	}

	/**
	 * @param action "dearomatize", or a value starting with "aromatize"
	 */
	protected void aromatize(Molecule[] mols, String action)
	{
		// Locks the panel, then each molecule in turn; an action other than dearomatize or one
		// starting with aromatize changes nothing.
		synchronized (getMolPanelLock()) {
			if (mols != null) {
				for (int i=0; i < mols.length; i++) {
					Molecule mol = mols[i];
					synchronized (mol.getLock()) {
						if (action.equals("dearomatize"))
							mol.dearomatize();
						else if (action.startsWith("aromatize"))
							mol.aromatize(userSettings.getAromatizeMethod());
					}
				}
			}
		}
	}

	protected void dearomatize(Molecule[] mols)
	{
		synchronized (getMolPanelLock()) {
			if (mols != null) {
				for (int i=0; i<mols.length; i++) {
					Molecule mol = mols[i];
					synchronized (mol.getLock()) {
						// Each molecule is handled under its own lock with aromatize(false).
						mol.aromatize(false);
					}
				}
			}
		}
	}

	public int getAtomMappingMethod()
	{
		return userSettings.getAtomMappingMethod();
	}

	public void setAtomMappingMethod(int value)
	{
		userSettings.setAtomMappingMethod(value);
	}

	public final void doPreferences()
	{
		// The busy cursor covers loading and showing the preferences module.
		beginHourglass();
		try {
			CallbackIface f =
				(CallbackIface)MarvinModule.load("common.swing.Preferences", this);
			f.callback("setMolPanel", this);
			f.callback("show", null);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	public final void doChoosebg()
	{
		Color color = showBackgroundColorChooserDialog(this, painterCommon.getBackground());
		// A null result leaves the background unchanged.
		if (color != null)
			doBg(color);
	}

	public final void doBg(Color value)
	{
		// Stores the color as the default before applying it to the current painting.
		setDefaultMolbg(value);
		setMolbg(value);
	}

	public void doHelp(int type)
	{
		beginHourglass();
		URL url = null;
		try {
			// Help contents outside applets first try the JavaHelp dialog; otherwise the contents
			// or quick-help URL goes to the help module, or to a new browser window in applets.
			// Licenses and JVM information open their own dialogs and ignore the URL.
			if (type == HELP_CONTENTS) {
				if (applet == null && doHelp())
					return;
				url = getHelpURL();
			} else if (type == HELP_QUICKHELP)
				url = getQuickHelpURL();

			if (type == HELP_ABOUTJVM)
				((CallbackIface)MarvinModule.load("common.swing.AboutJVM", this)).callback("show", this);
			else if (type == HELP_LICENSES)
				LicenseManagerGUI.createDialog(this).setVisible(true);
			else {
				if (applet == null) {
					CallbackIface f = (CallbackIface)MarvinModule.load("common.swing.Help", this);
					f.callback("setMolPanel", this);
					f.callback("showURL", url);
				} else
					applet.getAppletContext().showDocument(url, "_blank");
			}
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	/**
	 * @see #doHelp(int)
	 * @see #getHelpURL()
	 */
	boolean doHelp()
	{
		// JavaHelp is attempted only once: when its class is missing later calls return false at
		// once, while a created dialog is shown again on each call.
		if (!javaHelpRequested && helpDialog == null) {
			try {
				Class.forName("javax.help.JHelp");
			} catch (ClassNotFoundException ex) {
				javaHelpRequested = true;
				return false;
			}

			CallbackIface jh = (CallbackIface)MarvinModule.load("common.swing.JavaHelp", this);
			jh.callback("setMolPanel", this);
			jh.callback("doJavaHelp", null);
			helpDialog = (JDialog)jh.callback("getHelpDialog", null);

			javaHelpRequested = true;
		}

		if (helpDialog != null) {
			helpDialog.setVisible(true);
			return true;
		}
		return false;
	}

	public abstract void doRegenBonds();

	/**
	 * @return <code>false</code> if the bond regeneration module could not be loaded,
	 * otherwise <code>true</code>
	 */
	protected boolean regenBonds(int type)
	{
		// The dialog module receives the current parameters and the edited values are read back
		// right after its show callback returns.
		CallbackIface rb = null;
		beginHourglass();
		try {
			rb = (CallbackIface)MarvinModule.load("common.swing.RegenBonds", this);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
			return false;
		} finally {
			endHourglass();
		}

		if (rb != null) {
			rb.callback("show", new Object[] {
				this,
				new Integer(type),
				new Double(bondFudge),
				new Boolean(guessBonds),
				maxBonds
				});
			bondFudge = ((Double)rb.callback("getBondFudge", null)).doubleValue();
			guessBonds = ((Boolean)rb.callback("getGuessBonds", null)).booleanValue();
			maxBonds = (int[])rb.callback("getMaxBonds", null);
			return true;
		}
		return false;
	}

	public abstract void doHydrogenize(boolean add);

	public abstract void doExpandSgroup(Object e);
	public abstract void doContractSgroup(Object e);

	/**
	 * @param clean the cleaning mode (2 for 2d cleaning or 3 for 3d)
	 */
	public abstract void doClean(int clean);

	public abstract void doClean2dWedgeBonds();

	final protected void clean2dWedgeBonds(final int icell, final Molecule mol)
	{
		// Reports a missing or empty molecule; otherwise stereo-cleans on a new thread and passes
		// the molecule to updateMol when cleaning succeeds.
		if (mol == null || mol.isEmpty())
			errorDisplay.error("No molecule to clean", new Exception("No molecule to clean"));
		else
			new Thread() {
				public void run()
				{
					// The busy count is held for the whole cleaning run on this thread.
					beginHourglass();
					try {
						if (mol.stereoClean())
							updateMol(icell, mol);
						else
							errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
					} finally {
						endHourglass();
					}
				}
			}.start();
	}

	public abstract void doClean3dSelConf();

	/**
	 * Does conformation search in a new thread and displays the results in a
	 * dialog to let user select one of them.
	 * @param mol
	 * @param icell the source cell
	 * @see #updateMol
	 * @see #updateConformerGrinvCC
	 * @see #showConformers
	 * @see #calcConformersUpdateGrinvCC
	 * @see #doClean3dSelConf
	 */
	protected void clean3dSelConf(final int icell, final Molecule mol)
	{
		if (mol == null || mol.isEmpty())
			errorDisplay.error("No conformer: no molecule", new Exception("No conformer: no molecule"));
		else {
			(new Thread() {
					public void run()
					{
						// The busy count is held while conformers are computed and the selection
						// window is built.
						beginHourglass();
						try {
							showConformers(icell, mol);
						} finally {
							endHourglass();
						}
					}
			}).start();
		}
	}

	public abstract void doResetView();

	public void doSetNavmode(String mode)
	{
		int dispopts = getDispopts();
		// An unknown mode falls back to flags 0, the first entry of MM_MODES, and is still stored
		// as the default; setNavmode throws instead.
		int flags = getNavmodeFlags(mode);
		if (flags < 0)
			flags = 0;
		setDispopts((dispopts&~0x38) | flags, true, false);
		setDefaultNavmode(mode);
	}

	public void setViewNavmode2d(String mode)
	{
		userSettings.setViewNavmode2d(mode);
	}

	public void setViewNavmode3d(String mode)
	{
		userSettings.setViewNavmode3d(mode);
	}

	public abstract void setDefaultNavmode(String mode);

	public String getNavmode()
	{
		// Reads bits 3..5 of dispopts as an index into MM_MODES.
		return MM_MODES[(painterCommon.getDispopts()&0x38)>>3];
	}

	public void setNavmode(String mode)
	{
		int flags = getNavmodeFlags(mode);
		if (flags >= 0)
			setDispopts((painterCommon.getDispopts()&~0x38) | flags, false, true);
		else
			throw new IllegalArgumentException("setNavmode(\""+mode+"\"): bad argument");
	}

	private static int getNavmodeFlags(String mode)
	{
		for (int i=0; i<MM_MODES.length; i++) {
			// Returns the mode's index shifted into bits 3..5, e.g. index 2 gives 16; -1 marks an
			// unknown mode.
			if (MM_MODES[i].equals(mode))
				return i<<3;
		}
		return -1;
	}

	public void doSetImplicitH(int mode)
	{
		// mode replaces bits 0..1 and is saved to settings without resyncing menus.
		setDispopts((getDispopts()&~3) | mode, true, false);
	}

	/**
	 * @see MolPainterCommon#getImplicitHFlagsOf
	 */
	public void setImplicitH(String value)
	{
		int flags = MolPainterCommon.getImplicitHFlagsOf(value);
		setDispopts((painterCommon.getDispopts()&~3)|flags, false, true);
	}

	public void doSetColorScheme(int mode)
	{
		int oldDispopts = getDispopts();
		int oldMode = (oldDispopts & 0xc0) >> 6;
		setDispopts(
			(oldDispopts & ~0xc0) | (mode << 6),
			true, false);
		// Marks the change as coming from the GUI only when the new mode differs from the old one.
		if (mode != oldMode)
			colorSchemeChangedFromGUI = true;
	}

	public void doSetRendering(int mode)
	{
		// mode is shifted into bits 17..19, e.g. 2 gives 0x40000; the default rendering is stored
		// and the implicit-H actions follow the painter's new state.
		setDispopts((getDispopts()&~0xe0000) | (mode << 17), true, false);
		setDefaultRendering(RENDERING_STYLES[mode]);
		commonActions.getDispOptsActions().getImplicitHActions().setEnabled(painterCommon.isImplicitHEnabled());
	}

	public String getRendering()
	{
		return painterCommon.getRendering();
	}

	/**
	 * @see MolPainterCommon#getRenderingFlagsOf
	 */
	public void setRendering(String rendering)
	{
		// Validates the name, updates the painter and the rendering radio items, then fires and
		// repaints only if dispopts changed.
		MolPainterCommon.getRenderingFlagsOf(rendering);

		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setRendering(rendering);
		commonActions.getDispOptsActions().getRenderingActions().setValue(rendering);

		createVecs();
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void setSketchRendering2d(String rendering)
	{
		MolPainterCommon.getRenderingFlagsOf(rendering);
		changeProperty("sketchRendering2d", rendering);
		userSettings.setSketchRendering2d(rendering);
	}

	public void setSketchRendering3d(String rendering)
	{
		MolPainterCommon.getRenderingFlagsOf(rendering);
		changeProperty("sketchRendering3d", rendering);
		userSettings.setSketchRendering3d(rendering);
	}

	public void setViewRendering2d(String rendering)
	{
		MolPainterCommon.getRenderingFlagsOf(rendering);
		changeProperty("viewRendering2d", rendering);
		userSettings.setViewRendering2d(rendering);
	}

	public void setViewRendering3d(String rendering)
	{
		MolPainterCommon.getRenderingFlagsOf(rendering);
		changeProperty("viewRendering3d", rendering);
		userSettings.setViewRendering3d(rendering);
	}

	public abstract String getDefaultRendering();
	public abstract void setDefaultRendering(String rendering);
	public abstract String getDefaultRenderingPropertyName();

	public void doSetDispQuality(int mode)
	{
		// Only bit 23 is cleared first, so mode is expected to be 0 or 1.
		setDispopts((getDispopts()&~0x800000) | (mode << 23), true, false);
	}

	public int getDispQuality()
	{
		return painterCommon.getDispQuality();
	}

	public void setDispQuality(int value)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setDispQuality(value);

		changeProperty("dispQuality", String.valueOf(value));
		commonActions.getDispOptsActions().getDispQualityActions().setValue(new Integer(value));
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void doSetChiralitySupport(int mode)
	{
		setChiralitySupport(mode);
	}

	public void setChiralitySupport(int value)
	{
		// Parses as (dispopts & ~0xc000) | (value << 14); e.g. value 2 sets 0x8000. Settings and
		// menus are both updated.
		setDispopts(painterCommon.getDispopts()&~0xc000 | value << 14, true, true);
	}

	public void doSetSetColoringEnabled(boolean value)
	{
		setDispopts((getDispopts()&~0x100) | (value ? 0x100 : 0), true, false);
	}

	public void doSetExplicitH(boolean value)
	{
		setDispopts((getDispopts()&~4) | (value ? 4 : 0), true, false);
	}

	public boolean getExplicitH()
	{
		return painterCommon.isExplicitHVisible();
	}

	public void setExplicitH(boolean value)
	{
		int newval = value ? 4 : 0;
		setDispopts(painterCommon.getDispopts()&~4 | newval, false, true);
	}

	public void setViewExplicitH(boolean val)
	{
		changeProperty("viewExplicitH", val ? "on" : "off");
		userSettings.setViewExplicitH(val);
	}

	/**
	 * @see DispOptConsts#EXPLICITH_OFF
	 * @see DispOptConsts#EXPLICITH_2DONLY
	 * @see DispOptConsts#EXPLICITH_2DAND3D
	 */
	public boolean getDefaultExplicitH()
	{
		return true;
	}

	/**
	 * @see DispOptConsts#EXPLICITH_OFF
	 * @see DispOptConsts#EXPLICITH_2DONLY
	 * @see DispOptConsts#EXPLICITH_2DAND3D
	 */
	public void setDefaultExplicitH(boolean value) {}
	public String getDefaultExplicitHPropertyName()
	{
		// A null name makes changeUserDispoptsProperties skip saving the explicit-H bit.
		return null;
	}

	public void doSetAtomSymbolsVisible(boolean value)
	{
		setDispopts((getDispopts()&~0x400) | (value ? 0x400 : 0), true, false);
	}

	public void doSetGrinvVisible(boolean value)
	{
		setDispopts((getDispopts()&~0x200) | (value ? 0x200 : 0), true, false);
	}

	public boolean isGrinvVisible()
	{
		return painterCommon.isGrinvVisible();
	}

	public void setGrinvVisible(boolean val)
	{
		// Pattern shared by the visibility setters below: remember the old dispopts, change the
		// painter, record the parameter, sync the check box, then fire and repaint only if
		// dispopts changed.
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setGrinvVisible(val);

		changeProperty("grinvVisible", String.valueOf(val));
		commonActions.getDispOptsActions().getGrinvVisibleAction().setSelected(val);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void doSetAtomNumbersVisible(boolean value)
	{
		setDispopts((getDispopts()&~0x800) | (value ? 0x800 : 0), true, false);
	}

	public boolean isAtomNumbersVisible()
	{
		return painterCommon.isAtomNumbersVisible();
	}

	public void setAtomNumbersVisible(boolean val)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setAtomNumbersVisible(val);

		changeProperty("atomNumbersVisible", String.valueOf(val));
		commonActions.getDispOptsActions().getAtomNumbersVisibleAction().setSelected(val);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void doSetAtomMappingVisible(boolean value)
	{
		setDispopts((getDispopts()&~0x1000) | (value ? 0x1000 : 0), true, false);
	}

	public boolean isAtomMappingVisible()
	{
		return painterCommon.isAtomMappingVisible();
	}

	public void setAtomMappingVisible(boolean val)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setAtomMappingVisible(val);

		changeProperty("atomMappingVisible", String.valueOf(val));
		commonActions.getDispOptsActions().getAtomMappingVisibleAction().setSelected(val);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void doSetLonePairsVisible(boolean value)
	{
		setDispopts((getDispopts()&~0x1000000) | (value ? 0x1000000 : 0), true, false);
	}

	public boolean areLonePairsVisible()
	{
		return painterCommon.areLonePairsVisible();
	}

	public void setLonePairsVisible(boolean val)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setLonePairsVisible(val);

		changeProperty("lonePairsVisible", String.valueOf(val));
		commonActions.getDispOptsActions().getLonePairsVisibleAction().setSelected(val);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void doSetBondLengthVisible(boolean value)
	{
		setDispopts(
			(painterCommon.getDispopts()&~0x2000) | (value ? 0x2000 : 0),
			true, false);
	}

	public boolean isBondLengthVisible()
	{
		return (painterCommon.getDispopts() & 0x2000) != 0;
	}

	public void setBondLengthVisible(boolean value)
	{
		int newvalue = value ? 0x2000 : 0;
		setDispopts(painterCommon.getDispopts()&~0x2000 | newvalue, false, true);
	}

	public void doSetRgroupsVisible(boolean value)
	{
		setDispopts(
			(painterCommon.getDispopts()&~0x4000000) | (value ? 0x4000000 : 0),
			true, false);
	}

	public boolean isRgroupsVisible()
	{
		return (painterCommon.getDispopts() & 0x4000000) != 0;
	}

	public void setRgroupsVisible(boolean value)
	{
		int newvalue = value ? 0x4000000 : 0;
		setDispopts(painterCommon.getDispopts()&~0x4000000 | newvalue, false, true);
	}

	public void doSetEzVisible(boolean value)
	{
		setDispopts(
			(painterCommon.getDispopts()&~0x10000) | (value ? 0x10000 : 0),
			true, false);
	}

	public boolean isEzVisible()
	{
		return (painterCommon.getDispopts() & 0x10000) != 0;
	}

	public void setEzVisible(boolean value)
	{
		int newvalue = value ? 0x10000 : 0;
		setDispopts(painterCommon.getDispopts()&~0x10000 | newvalue, false, true);
	}

	public void doSetAbsLabelVisible(boolean value)
	{
		setDispopts(
			painterCommon.getDispopts()&~0x2000000 |(value ? 0x2000000 : 0),
			true, false);
	}

	public boolean isAbsLabelVisible()
	{
		return painterCommon.isAbsLabelVisible();
	}

	public void setAbsLabelVisible(boolean value)
	{
		int val = value ? 0x2000000 : 0;
		setDispopts(painterCommon.getDispopts()&~0x2000000 | val, false, true);
	}

	public void doSetClean2dOpts(String opts)
	{
		setClean2dOpts(opts);
		doClean(2);
	}

	public String getClean2dOpts()
	{
		return userSettings.getClean2dOpts();
	}

	public void setClean2dOpts(String opts)
	{
		// Stores the options and selects the matching menu item; a value the group does not know
		// clears the selection instead of failing.
		userSettings.setClean2dOpts(opts);
		ToggleButtonActionGroup group = commonActions.getClean2dOptActions();
		try {
			group.setValue(opts);
		} catch (IllegalArgumentException ex) {
			group.setSelectedIndex(-1);
		}
	}

	public void doSetClean3dOpts(String opts)
	{
		setClean3dOpts(opts);
		doClean(3);
	}

	public String getClean3dOpts()
	{
		return userSettings.getClean3dOpts();
	}

	public void setClean3dOpts(String opts)
	{
		userSettings.setClean3dOpts(opts);
		ToggleButtonActionGroup group = commonActions.getClean3dOptActions();
		try {
			group.setValue(opts);
		} catch (IllegalArgumentException ex) {
			group.setSelectedIndex(-1);
		}
	}

	public Clipboard getMClipboard()
	{
		// Locks on the runtime class and resolves the static clipboard once.
		synchronized (getClass()) {
			Clipboard a;
			if ((a = mclipboard) == null) {
				try {
					a = Toolkit.getDefaultToolkit().getSystemClipboard();
				} catch (SecurityException ex) {
					System.err.println("Warning: Cannot access system clipboard -> using local");
					a = new Clipboard("Marvin");
				}
				mclipboard = a;
			}
			return a;
		}
	}

	/**
	 * Opens the copy-as dialog and copies the main molecule graph of <code>doc</code>
	 * in the selected format.
	 */
	public void openCopyAsDialog(MDocument doc, MolPainter mp)
		throws SecurityException
	{
		Class[] types = new Class[3];
		Object[] args = new Object[3];
		// The dialog constructor is chosen by owner type: the parent dialog if there is one,
		// otherwise the parent frame.
		args[0] = getParentDialog();
		types[0] = Dialog.class;
		if (args[0] == null) {
			args[0] = getParentFrame();
			types[0] = Frame.class;
		}

		args[1] = UserSettings.getSupportedCopyAsFormats();
		types[1] = java.util.List.class;
		args[2] = userSettings.getCopyAsFormat();
		types[2] = String.class;

		CallbackIface copyAsDialog = null;
		Exception ex = null;
		try {
			copyAsDialog = (CallbackIface)MarvinModule.loadClass("beldetia.marvin.modules.datatransfer.CopyAsDialog", types, args, this);
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (InstantiationException e) {
			ex = e;
		} catch (NoSuchMethodException e) {
			ex = e;
		} catch (ClassNotFoundException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			ex = e;
		} finally {
			// Any reflection failure is rethrown as a SecurityException carrying the original
			// stack trace.
			if (ex != null) {
				SecurityException e = new SecurityException();
				e.setStackTrace(ex.getStackTrace());
				throw e;
			}
		}

		if (copyAsDialog != null) {
			copyAsDialog.callback("open", null);
			String format = (String)copyAsDialog.callback("getFormat", null);

			if (format != null) {
				CallbackIface copyControl = null;
				types = new Class[] {Molecule.class, MolPanel.class, MolPainter.class};

				Molecule mol = (Molecule)doc.getMainMoleculeGraph();
				args = new Object[] {mol, this, mp};

				userSettings.setCopyAsFormat(format);
				// PlainText is copied as SMILES.
				if (format.equals("PlainText"))
					format = "smiles";

				try {
					copyControl = (CallbackIface)MarvinModule.loadClass("beldetia.marvin.modules.datatransfer.CopyControl", types, args, this);
				} catch (IllegalAccessException e) {
					ex = e;
				} catch (InstantiationException e) {
					ex = e;
				} catch (NoSuchMethodException e) {
					ex = e;
				} catch (ClassNotFoundException e) {
					ex = e;
				} catch (InvocationTargetException e) {
					ex = e;
				} finally {
					// ex is still null here, since the first block throws otherwise, so only
					// failures of this second load are rethrown.
					if (ex != null) {
						SecurityException e = new SecurityException();
						e.setStackTrace(ex.getStackTrace());
						throw e;
					}
				}
				copyControl.callback("copy", format);
			}
		}
	}

	/**
	 * Copies the selected text of a text box, or the main molecule graph of the document.
	 *
	 * @param doc the document to copy from
	 * @param format not null; <code>"dialog"</code> opens the copy-as dialog
	 */
	public void setMClipboardMol(MDocument doc, MolPainter mp, String format) throws SecurityException
	{
		// Priority: selected text inside a text box, then nothing for an empty cell, then the
		// copy-as dialog for format dialog, then a copy module chosen by format.
		MObject textBox = doc == null ? null : doc.getObjectContainingSelection();
		if (textBox != null && textBox instanceof MTextBox) {
			MTextBox text = (MTextBox)textBox;
			StringSelection sel = new StringSelection(text.getSelectedString());
			getMClipboard().setContents(sel, null);
		} else if (doc == null || doc.getMainMoleculeGraph() == null)
			return; // an empty cell: nothing to copy
		else if (format.equals("dialog"))
			openCopyAsDialog(doc, mp);
		else
		{
			CallbackIface molSelection = (CallbackIface)MarvinModule.load(
				format.equals("smiles") ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection", this);
			Object[] args = new Object[5];
			Molecule mol = (Molecule)doc.getMainMoleculeGraph();
			// The molecule stays locked while the copy module runs, so other code locking it waits
			// until the copy ends.
			synchronized (mol.getLock()) {
				args[0] = mol;
				args[1] = new Integer(debug);
				args[2] = this;
				args[3] = mp;
				args[4] = format;
				molSelection.callback("copy", args);
			}
		}
	}

	public Molecule getMClipboardMol()
		throws SecurityException
	{
		// On OLE-capable platforms an MRV string from the system clipboard is tried first; an
		// empty string or a failed import falls through to the local clipboard module.
		if (Environment.isOLECopyPlatform()) {
			// try to get OLE from System clipboard
			if (olecopy == null)
				olecopy = (CallbackIface)MarvinModule.load("common.swing.OleCopy", this);
			if (olecopy != null) {
				Object obj = olecopy.callback("oleFromClipboard", null);
				if (obj != null && !(((String)obj).equalsIgnoreCase(""))) {
					String mrv = (String)obj;
					try {
						return MolImporter.importMol(mrv);
					} catch (MolFormatException e1) {
						errorDisplay.error("Cannot paste the molecule because it is not in MRV format", e1);
					}
				}
			}
		}

		// get molecule from local clipboard
		CallbackIface molSelection = (CallbackIface)MarvinModule.load("common.swing.MolSelection", this);
		Object[] args = new Object[2];
		args[0] = new Integer(debug);
		args[1] = this;
		return (Molecule)molSelection.callback("paste", args);
	}

	public abstract String getProgName();
	public abstract String getAboutPath();

	private URL getURLProperty(String key)
	{
		// The parameter names a classpath resource; a missing leading slash is added, e.g.
		// help/index.html becomes /help/index.html.
		String s = getParameter(key);
		if (s != null) {
			if (!s.startsWith("/"))
				s = "/".concat(s);
			try {
				return getClass().getResource(s);
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public URL getHelpURL()
	{
		URL u = getURLProperty(getHelpPropertyName());
		return u != null ? u : defaultHelpURL;
	}

	private URL getQuickHelpURL()
	{
		URL u = getURLProperty(getQuickHelpPropertyName());
		return u != null ? u : defaultQuickHelpURL;
	}

	protected static JMenu insertMenu(
			ResourceBundle resources, String key, String nameProp, String prevNameProp, JRootPane rootPane)
	{
		// Finds a menu by component name, or creates one right after the menu named prevNameProp;
		// an existing menu is relabeled. Either way it is returned empty for the caller to fill.
		JMenuBar menubar = getMarvinMenuBar(rootPane);
		int prevIndex = -1;
		JMenu menu = null;
		for (int i=0; menubar != null && i<menubar.getMenuCount() && menu == null; i++) {
			JMenu m = menubar.getMenu(i);
			String prop = m.getName();
			if (prop != null) {
				if (prop.equals(nameProp))
					menu = m;
				else if (prop.equals(prevNameProp))
					prevIndex = i;
			}
		}
		if (menu == null) {
			menu = SwingUtil.createMenu(resources, key);
			menu.setName(nameProp);
			if (menubar != null) {
				// prevIndex stays -1 when the predecessor is absent, so the new menu goes first.
				menubar.add(menu, prevIndex+1);
				updateMarvinMenuBar(rootPane, menubar);
			}
		} else
			SwingUtil.initButton(menu, resources, key);

		menu.removeAll();
		return menu;
	}

	protected static void removeMenu(String nameProp, JRootPane rootPane)
	{
		// Removes the first menu with that name and reinstalls the bar; nothing happens when no
		// bar or matching menu exists.
		JMenuBar menubar = getMarvinMenuBar(rootPane);
		if (menubar == null)
			return;
		for (int i=0; i<menubar.getMenuCount(); i++) {
			JMenu m = menubar.getMenu(i);
			String prop = m.getName();
			if (prop != null && prop.equals(nameProp)) {
				menubar.remove(i);
				updateMarvinMenuBar(rootPane, menubar);
				return;
			}
		}
	}

	public JMenu addEditCleanMenu(Container cont, boolean popup)
	{
		createVecs();
		// The 2D and 3D submenus get mnemonics only outside popups.
		JMenu sm = createMenuG("clean", !popup);
		cont.add(sm);
		JMenu smsm = new JMenu("2D");
		sm.add(smsm);
		if (!popup)
			smsm.setMnemonic('2');
		commonActions.addClean2DMenuItems(smsm, popup);
		smsm = new JMenu("3D");
		sm.add(smsm);
		if (!popup)
			smsm.setMnemonic('3');
		commonActions.addClean3DMenuItems(smsm, popup);
		return sm;
	}

	public void addEditBondsMenu(Container cont, boolean popup)
	{
		int flags = popup ? 44 : 0;
		// The bonds submenu groups aromatize, the aromatization methods, dearomatize and bond
		// regeneration, separated for readability.
		JMenu sm = SwingUtil.createMenu(RESOURCES, "bonds", !popup);
		cont.add(sm);
		commonActions.getAromatize().addTo(sm, flags);
		sm.addSeparator();
		commonActions.getAromatizeMethodActions().addTo(sm, 0, flags);
		sm.addSeparator();
		commonActions.getDearomatize().addTo(sm, flags);
		commonActions.getRegenBondsAction().addTo(sm, flags);
	}

	public JMenu addEditAddMenu(Container cont, boolean popup, Object t)
	{
		int flags = popup ? 44 : 0;
		JMenu sm = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !popup);
		cont.add(sm);
		commonActions.getHydrogenizeAction().addTo(sm, flags, t);
		return sm;
	}

	public JMenu addEditRemoveMenu(Container cont, boolean popup, Object t)
	{
		int flags = popup ? 44 : 0;
		JMenu sm = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !popup);
		cont.add(sm);
		commonActions.getDehydrogenizeAction().addTo(sm, flags, t);
		return sm;
	}

	public JMenu addEditSgroupMenu(Container cont, boolean popup, Object t)
	{
		int flags = popup ? 44 : 0;
		JMenu m = createMenuG("groups", !popup);
		cont.add(m);
		commonActions.getContractSgroupAction().addTo(m, flags, t);
		commonActions.getExpandSgroupAction().addTo(m, flags, t);
		return m;
	}

	public JMenu addEditDataMenu(Container cont, boolean popup, Object t)
	{
		JMenu dataMenu = createMenuG("data", !popup);
		cont.add(dataMenu);
		return dataMenu;
	}

	/**
	 * Adds a "tools" submenu to the <code>container</code> and adds all plugins to that submenu.
	 *
	 * @param container <code>popupMenu</code> or <code>menuBar</code>, if <code>null</code> then the menu
	 *              is not added
	 * @param t passed to the plugin actions
	 * @return <code>null</code> if no plugin manager is available, the "tools" menu otherwise
	 */
	public JMenu addToolsMenu(Container container, Object t)
	{
		// Returns null without a plugin manager; otherwise toolsMenu is rebuilt on each call and
		// remembered so plugin runs can disable it.
		if (pluginManager == null)
			return null;
		toolsMenu = createMenuG("tools");

		if (container != null)
			container.add(toolsMenu);

		// plugin group name -> submenu
		HashMap menuMap = new HashMap();

		for (int i = 0; i < pluginActions.length; i ++)
		{
			// Plugins without a group go straight into the tools menu; grouped ones share a
			// submenu created at the group's first occurrence, whose mnemonic comes from that
			// first plugin.
			if (pluginGroups[i] == null || pluginGroups[i].equals(""))
			{
				pluginActions[i].addTo(toolsMenu, 0, t);
			}
			else
			{
				if (!menuMap.containsKey(pluginGroups[i]))
				{
					JMenu menu = new JMenu(pluginGroups[i]);
					menu.setMnemonic(pluginGroupMnemonics[i]);
					toolsMenu.add(menu);
					menuMap.put(pluginGroups[i], menu);
				}

				pluginActions[i].addTo((JMenu) menuMap.get(pluginGroups[i]), 0, t);

			}
		}
		
		toolsMenu.setName("tools");

		return toolsMenu;
	}

	public void addViewSubmenus(Container cont, boolean popup)
	{
		int flags = popup ? 44 : 0;
		DispOptsActions dispOptsActions = commonActions.getDispOptsActions();
		JMenu smsm;

		//  Create display submenu
		createVecs();
		JMenu sm = createMenuG("display", !popup);
		cont.add(sm);
		// Component names let insertMenu and removeMenu find these submenus later.
		sm.setName("display.view");
		dispOptsActions.getAtomSymbolsVisibleAction().addTo(sm, flags);
		sm.addSeparator();
		dispOptsActions.getRenderingActions().addTo(sm, 0, flags);
		sm.addSeparator();
		smsm = SwingUtil.createMenu(RESOURCES, "viewDisplayQualityMenuLabel", !popup);
		sm.add(smsm);
		dispOptsActions.getDispQualityActions().addTo(smsm, 0, flags);

		// Colors submenu
		sm = createMenuG("colors", !popup);
		cont.add(sm);
		sm.setName("colors.view");
		dispOptsActions.getColorSchemeActions().addTo(sm, 0, flags);
		dispOptsActions.getSetColoringEnabledAction().addTo(sm, flags);
		sm.addSeparator();
		commonActions.getChoosebg().addTo(sm, flags);
		commonActions.getWhitebg().addTo(sm, flags);
		commonActions.getBlackbg().addTo(sm, flags);

		// Hydrogen submenu
		cont.add(dispOptsActions.createHydrogenMenu(popup));

		// Misc submenu
		cont.add(dispOptsActions.createMiscMenu(popup));

		// Menu items are synced with dispopts at the end so the new toggles show the current
		// state.
		setDispoptsMenuItems();
	}

	public void addHelp2Popup(Container cont)
	{
		if (cont != null) {
			cont.add(new JSeparator());
			JMenu sm = createMenuG("help", false);
			cont.add(sm);
			makeHelpMenu(sm, true, null);
		}
	}

	public JMenu addHelpMenu(Container cont, boolean popup, Object t)
	{
		JMenu sm = createMenuG("help", !popup);
		cont.add(sm);

		makeHelpMenu(sm, popup, t);

		// Swing's setHelpMenu may throw an Error; it is ignored and the menu stays a normal entry.
		if (cont instanceof JMenuBar) {
			try {
				((JMenuBar)cont).setHelpMenu(sm);
			} catch (Error ex) {}
		}
		return sm;
	}

	public void makeHelpMenu(Container sm, boolean popup, Object t)
	{
		int flags = popup ? 44 : 0;
		// Help items appear only when their URLs resolve.
		if (getHelpURL() != null)
			commonActions.getHelpContents().addTo(sm, flags, t);
		if (getQuickHelpURL() != null)
			commonActions.getQuickHelp().addTo(sm, flags, t);
		sm.add(new JSeparator());
		commonActions.getLicenses().addTo(sm, flags, t);
		sm.add(new JSeparator());
		commonActions.getAboutJVM().addTo(sm, flags, t);
	}

	protected boolean isImagePosted()
	{
		// True when files cannot be written but an upload URL for images is set.
		return !writeEnabled && saveImageTool.getImageSaveURL() != null;
	}
	
	/**
	 * @return <code>false</code> - user canceled the dialog
	 */
	public boolean showSaveImageFileChooser(int width)
	{
		// If writing is disabled and an image posting destination is set,
		// no file chooser is needed.
		if (isImagePosted())
			return true;

		// The file chooser is offered the current molecule file's name, or none.
		String name = moleculeFile != null ? moleculeFile.getName() : null;
		return saveImageTool.showFileChooser(width, name);
	}

	public JMenu createTransformMenu(boolean popup)
	{
		return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !popup);
	}

	/**
	 * @param m <code>"transform"</code>
	 */
	public void addTransformViewMenuItems(JMenu m, boolean popup, Object t)
	{
		DispOptsActions dispOptsActions = commonActions.getDispOptsActions();
		int flags = popup ? 44 : 0;

		dispOptsActions.getNavmodeActions().addTo(m, 0, flags, t);
		setDispoptsMenuItems();
		m.addSeparator();
		commonActions.getResetViewAction().addTo(m, flags, t);
	}

	public void addOpenMSpaceMenuItem(Container container)
	{
		commonActions.getOpenMSpaceAction().addTo(container);
	}

	static public void removeFromActionsRecursively(Container mnu)
	{
		if (mnu == null)
			return;
		int numItems = mnu.getComponentCount();
		if (mnu instanceof JMenu)
			numItems = ((JMenu)mnu).getItemCount();
		// Walks items from last to first so removing index i keeps lower indices valid; submenus
		// are emptied first, and action-backed items detach from their actions before removal.
		for (int i=numItems-1; i>=0; i--) {
			Component item = mnu instanceof JMenu ? ((JMenu)mnu).getItem(i) : mnu.getComponent(i);
			if (item instanceof JMenu)
				removeFromActionsRecursively((Container) item);
			if (item instanceof MActionComponent)
				((MActionComponent) item).removeFromAction();
			mnu.remove(i);
		}
	}

	public void cleanupActionGroups()
	{
		commonActions.cleanupActionGroups();
	}

	public int getCleanDim()
	{
		return cleanDim;
	}

	public void setCleanDim(int cleanDim)
	{
		this.cleanDim = cleanDim;
	}

	public String getCleanOpts(int cd)
	{
		// Any dimension other than 3 uses the 2D options.
		return cd == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
	}

	public void closeEditSource(Window w)
	{
		// Forgets the window and the cached editor, so the next editSource loads a new one.
		unregWindow(w);
		edsrcwin = null;
	}

	public void closePreferences(CallbackIface pr)
	{
	}

	/**
	 * @param doc the document to edit
	 * @param index the index passed to the source editor
	 */
	protected void editSource(MDocument doc, int index, MolPainter mp)
	{
		// Stores the painter's transform in the document before the editor shows it.
		mp.storeRTransformInDocument(doc);

		CallbackIface esw = edsrcwin;
		try {
			if (esw == null) {
				esw = (CallbackIface)MarvinModule.load("common.swing.EditMolfileFrame", null, null, this);
				esw.callback("setMolPanel", this);
				edsrcwin = esw;
			}
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		esw.callback("setIndex", new Integer(index));
		esw.callback("show", doc);
	}

	/**
	 * @param cd new clean dim
	 * @param d clean dim
	 */
	protected void cleanActionPerformed(int cd, int d)
	{
		setCleanDim(cd);
		// The item is queued before the worker thread starts, because run() takes the first queued
		// item as soon as it runs.
		runArgs.addElement(new Object[] {"clean", new Integer(d)});
		(new Thread(this)).start();
	}

	/**
	 * Updates cell <code>icell</code> with the new molecule.
	 * Called by <code>clean2dWedgeBonds</code>.
	 *
	 * @param icell the cell to update
	 */
	public abstract void updateMol(int icell, Molecule newMol);

	public abstract void updateConformerGrinvCC(Molecule transMol);

	/**
	 * @param icell the source cell of the conformers
	 */
	private void showConformers(int icell, Molecule mol)
	{
		CallbackIface c3d = null;
		try {
			// Loads the Clean3D module, computes conformers, labels them and opens a selection
			// window owned by the parent dialog or frame; each failure is reported and ends the
			// method.
			c3d = (CallbackIface)MarvinModule.load("Clean3D", this);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		} catch (Throwable ex) {
			errorDisplay.error("Error: Clean3D module could not be loaded.", ex);
		}
		if (c3d == null)
			return;

		// conformer descriptor is checked
		boolean hasConf3dDescr = false;
		// Only whether the descriptor check returns something matters; it chooses which warning
		// text appears when no conformers come back.
		if (c3d.callback("checkDescriptorPresence", mol) != null)
			hasConf3dDescr = true;

		Molecule[] confs = (Molecule[])c3d.callback("calcConformers", mol);
		if (confs == null) {
			if (hasConf3dDescr)
				errorDisplay.warning(
					"No valid conformers calculated",
					"The structure changed since conformers calculated.\n"+
					"The conformer descriptor removed.\n"+
					"Use conformer plugin for calculating conformers and"+
					"storing conformer data in result molecules.");
			else
				errorDisplay.warning(
					"No conformers calculated.",
					"Use conformer plugin for calculating conformers and"+
					" storing conformer data in result molecules.");
			return;
		}

		String[] labels = new String[confs.length];
		for (int i=0; i<confs.length; i++) {
			// Labels number conformers from 1.
			String s = RESOURCES.getString("clean3dConf")+": "+(i+1);
			String e = confs[i].getProperty("ENERGY");
			if (e != null) {
				try {
					s += " "+RESOURCES.getString("clean3dConfEnergy")+": ";
					// Energy rounded to two decimals: 12.3456 becomes rint(1234.56)/100 = 12.35.
					// An unparsable energy keeps the label text built so far.
					double d = Math.rint(Double.parseDouble(e)*100.)/100.;
					s += d+" kcal/mol";
				} catch (Exception ex) {}
			}
			labels[i] = s;
		}

		try {
			CallbackIface mcf = (CallbackIface)MarvinModule.load("view.swing.MolsView", this);
			mcf.callback("setDim", new Integer(3));
			mcf.callback("setMols", confs);
			mcf.callback("setLabels", labels);
			ViewPanel vp = (ViewPanel)mcf.callback("createViewPanel", null);

			CallbackIface selectConf = null;
			try {
				// The window constructor is chosen by owner type, as in openCopyAsDialog.
				if(isParentWindowDialog())
					selectConf = (CallbackIface)MarvinModule.load(
						"view.swing.MolsFrame",
						new Class[] {Dialog.class},
						new Object[] {getParentDialog()},
						this);
				else
					selectConf = (CallbackIface)MarvinModule.load(
						"view.swing.MolsFrame",
						new Class[] {Frame.class},
						new Object[] {getParentFrame()},
						this);
			} catch (Throwable ex) {
				errorDisplay.error("Cannot open the conformer window", ex);
				return;
			}
			if (selectConf == null) {
				errorDisplay.warning("Conformers", "The conformer window is not available.");
				return;
			}

			selectConf.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
			selectConf.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
			selectConf.callback("setParent", this);
			selectConf.callback("setSourceCell", new Integer(icell));
			selectConf.callback("setViewPanel", vp);
			selectConf.callback("build", null);
			selectConf.callback("show", null);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		}
	}

	protected void calcConformersUpdateGrinvCC(Molecule mol)
	{
	}

	public void showStatus(String msg)
	{
		if (applet != null)
			applet.showStatus(msg);
	}

	/**
	 * Shows the html page <code>filename</code>: in the browser relative to the codebase
	 * when run as an applet, otherwise in the help window.
	 *
	 * @param filename
	 */
	public void showPage(String filename)
	{
		URL url = null;
		beginHourglass();
		// Applets open filename relative to the code base in a new browser window; otherwise it is
		// looked up as a classpath resource and shown in the help module. Every path releases the
		// busy count taken above.
		if (applet != null) {
			try {
				url = new URL(applet.getCodeBase(), filename);
				applet.getAppletContext().showDocument(url, "_blank");
			} catch (MalformedURLException ex) {
				errorDisplay.error("Invalid URL:"+filename, ex);
			} catch (SecurityException ex) {
				errorDisplay.firewallError(ex, null);
			} finally {
				endHourglass();
			}
			return;
		}

		if (!filename.startsWith("/"))
			filename = "/".concat(filename);
		try {
			url = getClass().getResource(filename);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			filename = null;
		}
		if (url == null) {
			errorDisplay.error(filename+" is not found", new IOException());
			endHourglass();
			return;
		}

		try {
			CallbackIface ch = (CallbackIface)MarvinModule.load("common.swing.Help", this);
			ch.callback("setMolPanel", this);
			ch.callback("showURL", url);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	public final void beginHourglass()
	{
		synchronized (getMolPanelLock()) {
			waitcount++;
			// Refreshes the cursor only when entering the first busy level, e.g. a count going
			// from 0 to 1; nested calls just count.
			if (waitcount <= 1)
				initCursor();
		}
	}

	public final void endHourglass()
	{
		synchronized (getMolPanelLock()) {
			waitcount--;
			// Refreshes the cursor once the count falls to zero or below.
			if (waitcount <= 0)
				initCursor();
		}
	}

	public ErrorDisplay getErrorDisplay()
	{
		return errorDisplay;
	}

	public static void testNewThreadBug()
	{
		try {
			// Creating a Thread object is enough to run the security check being tested; it is
			// never started.
			new Thread();
		} catch (SecurityException ex) {
			JOptionPane.showMessageDialog(
				null,
				NEW_THREAD_BUG_DESC+"\n\n\n"+
					ex.getClass().getName()+":\n"+ex.getMessage(),
				"JVM bug",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	public String getColorScheme()
	{
		return painterCommon.getColorScheme();
	}

	public void setColorScheme(String value)
	{
		// Same pattern as setGrinvVisible: painter first, then the radio items, then events and
		// repaint only if dispopts changed.
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setColorScheme(value);

		commonActions.getDispOptsActions().getColorSchemeActions().setValue(value);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public boolean isSetColoringEnabled()
	{
		return painterCommon.isSetColoringEnabled();
	}

	public void setSetColoringEnabled(boolean value)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setSetColoringEnabled(value);

		commonActions.getDispOptsActions().getSetColoringEnabledAction().setSelected(value);
		if (fireDispoptsChange(oldDispopts))
			repaintMols();
	}

	public void setSketchColorScheme(String value)
	{
		changeProperty("sketchColorScheme", value);
		userSettings.setSketchColorScheme(value);
	}

	public void setViewColorScheme(String value)
	{
		changeProperty("viewColorScheme", value);
		userSettings.setViewColorScheme(value);
	}

	protected abstract String getDefaultColorSchemePropertyName();
	public abstract String getDefaultColorScheme();
	public abstract void setDefaultColorScheme(String value);

	/**
	 * @param mode one of the values in <code>DOWNWEDGE_MODES</code>
	 * @see DispOptConsts#DOWNWEDGE_MODES
	 */
	public void setDownWedge(String mode)
	{
		int oldDispopts = painterCommon.getDispopts();
		painterCommon.setDownWedge(mode);
		int newDispopts = painterCommon.getDispopts();

		changeProperty("downWedge", mode);
		userSettings.setDownWedge(mode);

		// Repaints only when bit 20 changed; no property event is fired here.
		if ((oldDispopts&0x100000) != (newDispopts&0x100000))
			repaintMols();
	}

	public void setBondDraggedAlong(boolean enabled)
	{
		changeProperty("bondDraggedAlong", String.valueOf(enabled));
		userSettings.setBondDraggedAlong(enabled);
	}

	public void setValenceErrorVisible(boolean enabled)
	{
		changeProperty("valenceErrorVisible", String.valueOf(enabled));
		userSettings.setValenceErrorVisible(enabled);
	}

	public void setReactionErrorVisible(boolean enabled)
	{
		changeProperty("reactionErrorVisible", String.valueOf(enabled));
		userSettings.setReactionErrorVisible(enabled);
	}

	public boolean arePopupMenusEnabled()
	{
		return popupMenusEnabled;
	}

	public void setPopupMenusEnabled(boolean enabled)
	{
		boolean arePopupMenusEnabled = arePopupMenusEnabled();
		popupMenusEnabled = enabled;
		changeProperty("popupMenusEnabled", String.valueOf(enabled));
		changeListeners.firePropertyChange("popupMenusEnabled", arePopupMenusEnabled,  enabled);
	}

	public int getAutoAromatize()
	{
		return autoAromatize;
	}

	public void setAutoAromatize(int autoAromatize)
	{
		this.autoAromatize = autoAromatize;
	}

	public int getAutoHydrogenize()
	{
		return autoHydrogenize;
	}

	public void setAutoHydrogenize(int autoHydrogenize)
	{
		this.autoHydrogenize = autoHydrogenize;
	}

	public boolean getAutoClean()
	{
		return autoClean;
	}

	public void setAutoClean(boolean autoClean)
	{
		this.autoClean = autoClean;
	}

	public int getDebug()
	{
		return debug;
	}

	public void setDebug(int debug)
	{
		// Needs changeListeners; init creates them before reading the debug parameter.
		Integer old = new Integer(this.debug);
		this.debug = debug;
		changeProperty("debug", String.valueOf(debug));
		changeListeners.firePropertyChange("debug", old, new Integer(debug));
	}

	/**
	 * Creates the argument array of the <code>"setCommand"</code> callback of the load/save module.
	 * Its elements are indexed by {@link #LS_FILE}, {@link #LS_FMT}, {@link #LS_CMD},
	 * {@link #LS_MOL} and {@link #LS_MOLCOUNT}.
	 */
	public abstract Object[] getLoadSaveArgs(File f, String format, String command, Molecule mol);

	/**
	 * Saves the molecule using the load/save module, in a new thread.
	 *
	 * @param reset if <code>true</code>, the load/save module starts in the current directory
	 * instead of the current file
	 */
	public final void saveMolfile(File f, String format, String command, Molecule mol, MolPainter mp, boolean reset)
	{
		saveMolfile(f, format, command, mol, mp, reset, true);
	}

	/**
	 * @param inNewThread execute save operation in a new thread if and only if it is <code>true</code>
	 * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean)
	 */
	public final void saveMolfile(File f, String format, String command, Molecule mol, MolPainter mp, boolean reset,
	                              boolean inNewThread)
	{
		// Stores the painter transform in the molecule's document before handing the save to the
		// load/save module, which is loaded on first use.
		if (mol != null) {
			MDocument doc = mol.getDocument();
			if (doc != null && mp != null)
				mp.storeRTransformInDocument(doc);
		}

		loadLoadSaveModule(reset);
		Object[] args = getLoadSaveArgs(f, format, command, mol);
		loadsave.callback("setInNewThread", new Boolean(inNewThread));
		loadsave.callback("setCommand", args);
	}

	/**
	 * @see #getLoadSaveArgs
	 */
	public final void openMolfile(File f, String format)
	{
		loadLoadSaveModule(false);
		Object[] args = getLoadSaveArgs(f, format, "open", null);
		loadsave.callback("setCommand", args);
	}

	/**
	 * @see #loadLoadSaveModule
	 */
	protected String getLoadSaveModuleName()
	{
		return "common.swing.LoadSave";
	}

	/** @see #getLoadSaveModuleName */
	private void loadLoadSaveModule(boolean reset)
	{
		// Created once; its start location is the current file unless reset, falling back to the
		// directory.
		if (loadsave == null) {
			loadsave = (CallbackIface)MarvinModule.load(getLoadSaveModuleName(), this);
			if (loadsave != null) {
				loadsave.callback("setMolPanel", this);

				File f = null;
				if (!reset)
					f = moleculeFile;
				if (f == null)
					f = moleculeDirectory;
				if (f != null)
					loadsave.callback("setFile", f);
			}
		}
	}

	/**
	 * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean)
	 */
	public final void showMultiMoleculeSaveDialog(Molecule[] mols)
	{
		// Created once with the current directory; later calls only pass new molecules.
		if (multiMoleculeSave == null) {
			multiMoleculeSave = (CallbackIface)MarvinModule.load("common.swing.MultiMoleculeSave", this);
			if (multiMoleculeSave != null) {
				multiMoleculeSave.callback("setMolPanel", this);

				File f = moleculeDirectory;
				if (f != null)
					multiMoleculeSave.callback("setFile", f);
			}
		}
		multiMoleculeSave.callback("setMols", mols);
	}

	/**
	 * Checks that neither the middle nor the right button is pressed.
	 */
	public static boolean isButton1(InputEvent event)
	{
		return (event.getModifiers()&(InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0;
	}

	/**
	 * @param mode one of <code>MM_MODES</code>
	 * @return the index of the mode in <code>MM_MODES</code> if any, 0 otherwise.
	 */
	public static int getNavMode(Object mode)
	{
		for (int i=0; i<MM_MODES.length; i++)
		{
			if (MM_MODES[i].equals(mode))
				return i;
		}
		return 0;
	}

	public void molLoaded(Molecule[] mols, long id)
	{
		// Applies import conversions to each non-null molecule: aromatize or dearomatize by the
		// sign of autoAromatize, add or remove hydrogens by the sign of autoHydrogenize, clean
		// when the molecule has no coordinates (dimension 0) or autoClean is set, then fill set
		// palette entries.
		if (mols != null)
		{
			try
			{
				beginHourglass();
				int aromatizeOnLoad = getAutoAromatize();
				int addhydrogenOnLoad = getAutoHydrogenize();

				for (int i=0; i<mols.length; i++)
				{
					Molecule mol;
					if ((mol = mols[i]) != null)
					{
						mol.setGUIContracted(true);
						if (aromatizeOnLoad != 0)
							mol.aromatize(aromatizeOnLoad > 0);

						if (addhydrogenOnLoad != 0)
							mol.hydrogenize(addhydrogenOnLoad > 0);

						if (mol.getDim() == 0 || getAutoClean())
							mol.clean(cleanDim, getCleanOpts(cleanDim));

						painterCommon.fillUnsetSetPaletteInDoc(mol);
					}
				}
			}
			catch (SecurityException ex)
			{
				errorDisplay.firewallError(ex, null);
			}
			catch (Throwable ex)
			{
				// A failure stops processing of the remaining molecules; the message names the
				// clean module of the current dimension, e.g. Clean2D.
				errorDisplay.error("Error in module Clean"+cleanDim+"D", ex);
			}
			finally
			{
				endHourglass();
			}
		}
	}

	protected void molInit() throws Throwable
	{
		// Reads each supported parameter in a fixed order; a general parameter such as rendering
		// or molbg, read after the specific sketch and view ones, overrides them.
		if (applet != null && isMyTemplatesEnabled())
			setLoadingEnabled(true);

		String s;
		if ((s = getParameter("listenpropertychange")) != null &&
			applet != null &&
			isTrue(s))
		{
			// An applet that asks for it receives every event of this panel, its image tool and
			// its settings.
			addPropertyChangeListener((PropertyChangeListener)applet);
		}
		if ((s = getParameter("devel")) != null) {
			experimentalEnabled = isTrue(s);
		}

		String cleanOpts;
		if ((s = getParameter("cleanDim")) != null)
			setCleanDim(Integer.parseInt(s));
		if ((cleanOpts = getParameter("cleanOpts")) != null) {
			// For 3D, the shorthand options O0 and OD become S{fast} and S{fine}; cleanDim must
			// already reflect the cleanDim parameter read just above.
			if (cleanDim == 3) {
				if (cleanOpts.equals("O0"))
					cleanOpts = "S{fast}";
				else if (cleanOpts.equals("OD"))
					cleanOpts = "S{fine}";
				setClean3dOpts(cleanOpts);
			}
			else
				setClean2dOpts(cleanOpts);
		}
		if ((s = getParameter("clean2dOpts")) != null)
			setClean2dOpts(s);
		if ((s = getParameter("clean3dOpts")) != null) {
			String opts = s;
			if (opts.equals("O0"))
				opts = "S{fast}";
			else if (opts.equals("OD"))
				opts = "S{fine}";
			setClean3dOpts(opts);
		}

		// Background defaults to the panel's, else the applet's; parameter colors count only as
		// strings starting with #, decoded by Color.decode.
		Color bg = getBackground();
		if (bg == null && applet != null)
			bg = applet.getBackground();
		if ((s = getParameter("sketchMolbg2d|sketchMolbg")) != null &&
			s.length() != 0 &&
			s.charAt(0) == '#')
		{
			setSketchMolbg2d(Color.decode(s));
		} else
			setSketchMolbg2d(bg);
		if ((s = getParameter("sketchMolbg3d")) != null &&
			s.length() != 0 &&
			s.charAt(0) == '#')
		{
			setSketchMolbg3d(Color.decode(s));
		} else
			setSketchMolbg3d(bg);
		if ((s = getParameter("viewMolbg2d")) != null &&
			s.length() != 0 &&
			s.charAt(0) == '#')
		{
			setViewMolbg2d(Color.decode(s));
		} else {
			// With cleanDim 3 and no parameter, the 2D view background keeps its stored value.
			if (cleanDim != 3)
				setViewMolbg2d(bg);
		}
		if ((s = getParameter("viewMolbg3d")) != null &&
			s.length() != 0 &&
			s.charAt(0) == '#')
		{
			setViewMolbg3d(Color.decode(s));
		} else
			setViewMolbg3d(Color.black);
		// molbg overrides all four backgrounds and sets the current one; without it the subclass
		// default becomes current.
		if ((s = getParameter("molbg")) != null &&
			s.length() != 0 &&
			s.charAt(0) == '#')
		{
			Color color = Color.decode(s);
			setSketchMolbg2d(color);
			setSketchMolbg3d(color);
			setViewMolbg2d(color);
			setViewMolbg3d(color);
			setMolbg(color);
		}
		else
			setMolbg(getDefaultMolbg());

		if ((s = getParameter("atomFont")) != null)
			setAtomFont(new Font(s, Font.PLAIN, 12));
		if ((s = getParameter("atomsize")) != null)
			setAtomsize(Double.valueOf(s).doubleValue());
		if ((s = getParameter("bondSpacing|bondWidth")) != null)
			setBondSpacing(Double.valueOf(s).doubleValue());
		if ((s = getParameter("wireThickness")) != null)
			setWireThickness(Double.valueOf(s).doubleValue());
		if ((s = getParameter("stickThickness")) != null)
			setStickThickness(Double.valueOf(s).doubleValue());
		if ((s = getParameter("ballRadius")) != null)
			setBallRadius(Double.valueOf(s).doubleValue());
		if ((s = getParameter("sketchArrowHeadLength")) != null) {
			userSettings.setSketchArrowHeadLength(Double.valueOf(s).doubleValue());
		}
		if ((s = getParameter("sketchArrowHeadWidth")) != null) {
			userSettings.setSketchArrowHeadWidth(Double.valueOf(s).doubleValue());
		}
		if ((s = getParameter("sketchArrowTailLength")) != null) {
			userSettings.setSketchArrowTailLength(Double.valueOf(s).doubleValue());
		}
		if ((s = getParameter("sketchArrowTailWidth")) != null) {
			userSettings.setSketchArrowTailWidth(Double.valueOf(s).doubleValue());
		}
		if ((s = getParameter("molFormat")) != null)
			molFormat = s;
		if ((s = getParameter("showSets")) != null) {
			MStringTokenizer st = new MStringTokenizer(s, ',');
			// Starts with every set invisible (-1) and clears the listed bits, e.g. 1,3 leaves all
			// bits set except 1 and 3.
			long invisibleSets = -1;
			while ((s = st.trimNextToken()) != null) {
				int n = Integer.parseInt(s);
				invisibleSets &= ~(1L<<n);
			}
			painterCommon.invisibleSets = invisibleSets;
		}
		if ((s = getParameter("cacheMols")) != null)
			cacheMols = isTrue(s);
		if ((s = getParameter("imageSaveURL")) != null) {
			if (applet != null)
				saveImageTool.setImageSaveURL(new URL(applet.getDocumentBase(), s));
			else
				saveImageTool.setImageSaveURL(new URL(s));
		}
		if ((s = getParameter("imageSaveFormat")) != null)
			saveImageTool.setFormat(s);
		if ((s = getParameter("imageShowURL")) != null) {
			if (applet != null)
				saveImageTool.setImageShowURL(new URL(applet.getDocumentBase(), s));
			else
				saveImageTool.setImageShowURL(new URL(s));
		}
		if ((s = getParameter("sketchColorScheme")) != null)
			setSketchColorScheme(s);
		if ((s = getParameter("viewColorScheme")) != null)
			setViewColorScheme(s);
		// A color scheme is always applied, from the parameter or the subclass default; rendering,
		// any-bond, implicit-H and explicit-H below follow the same rule.
		if ((s = getParameter("colorScheme")) != null) {
			setColorScheme(s);
		} else
			setColorScheme(getDefaultColorScheme());
		if ((s = getParameter("setColoringEnabled")) != null)
			setSetColoringEnabled(isTrue(s));
		if ((s = getParameter("sketchRendering2d|sketchRendering")) != null)
			setSketchRendering2d(s);
		if ((s = getParameter("sketchRendering3d")) != null)
			setSketchRendering3d(s);
		if ((s = getParameter("viewRendering2d")) != null)
			setViewRendering2d(s);
		if ((s = getParameter("viewRendering3d")) != null)
			setViewRendering3d(s);
		if ((s = getParameter("rendering")) != null) {
			setSketchRendering2d(s);
			setSketchRendering3d(s);
			setViewRendering2d(s);
			setViewRendering3d(s);
			setRendering(s);
		} else
			setRendering(getDefaultRendering());
		if ((s = getParameter("dispQuality")) != null)
			setDispQuality(Integer.parseInt(s));
		if ((s = getParameter("bondDraggedAlong")) != null)
			setBondDraggedAlong(isTrue(s));
		// simpView 0 enables dragging bonds along and any other number disables it, overriding
		// bondDraggedAlong.
		if ((s = getParameter("simpView")) != null)
			setBondDraggedAlong(Integer.parseInt(s) == 0);
		if ((s = getParameter("downWedge")) != null)
			setDownWedge(s);
		if ((s = getParameter("valenceErrorVisible")) != null)
			setValenceErrorVisible(isTrue(s));
		if ((s = getParameter("reactionErrorVisible")) != null)
			setReactionErrorVisible(isTrue(s));
		if ((s = getParameter("atomNumbersVisible")) != null)
			setAtomNumbersVisible(isTrue(s));
		// Atom mapping, R-groups and atom symbols default to visible when their parameters are
		// absent.
		if ((s = getParameter("atomMappingVisible")) != null)
			setAtomMappingVisible(isTrue(s));
		else
			setAtomMappingVisible(true);
		if ((s = getParameter("lonePairsVisible")) != null)
			setLonePairsVisible(isTrue(s));
		if ((s = getParameter("grinvVisible|grinv")) != null)
			setGrinvVisible(isTrue(s));
		if ((s = getParameter("skin")) != null && Environment.isSkinEnabled())
			setSkin(s);
		if ((s = getParameter("autoscale")) != null)
			setAutoScale(isTrue(s));
		if ((s = getParameter("sketchAnyBond")) != null)
			setSketchAnyBond(s);
		if ((s = getParameter("viewAnyBond")) != null)
			setViewAnyBond(s);
		if ((s = getParameter("anyBond")) != null)
			setAnyBond(s);
		else
			setAnyBond(getDefaultAnyBond());
		if ((s = getParameter("importConv")) != null) {
			// Each token is scanned character by character: + and - set the sign for following
			// letters, a sets autoAromatize, H sets autoHydrogenize and c enables autoClean.
			// Example: -a+H gives autoAromatize -1 and autoHydrogenize 1; the sign resets to + for
			// each token.
			StringTokenizer st = new StringTokenizer(s, ", \t");
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				int sign = 1;
				for (int i=0; i<s.length(); i++) {
					char c = s.charAt(i);
					if (c == '+' || c == '-')
						sign = c == '+' ? 1 : -1;
					else if (c == 'a')
						setAutoAromatize(sign);
					else if (c == 'H')
						setAutoHydrogenize(sign);
					else if (c == 'c')
						setAutoClean(true);
				}
			}
		}
		if ((s = getParameter("sketchImplicitH")) != null)
			setSketchImplicitH(s);
		if ((s = getParameter("viewImplicitH")) != null)
			setViewImplicitH(s);
		if ((s = getParameter("implicitH")) != null)
			setImplicitH(s);
		else
			setImplicitH(getDefaultImplicitH());
		if ((s = getParameter("viewExplicitH")) != null)
			setViewExplicitH(isTrue(s));
		if ((s = getParameter("explicitH")) != null)
			setExplicitH(isTrue(s));
		else
			setExplicitH(getDefaultExplicitH());
		if ((s = getParameter("viewNavmode2d")) != null)
			setViewNavmode2d(s);
		if ((s = getParameter("viewNavmode3d")) != null)
			setViewNavmode3d(s);
		if ((s = getParameter("navmode")) != null)
			setNavmode(s);
		if ((s = getParameter("chiralitySupport")) != null) {
			// The value is matched by name against RS_OPTIONS from the last entry back; unknown
			// names are ignored.
			for (int i = RS_OPTIONS.length-1; i >= 0; i--) {
				if (RS_OPTIONS[i].equals(s)) {
					setChiralitySupport(i);
					break;
				}
			}
		}
		if ((s = getParameter("absLabelVisible|absLabel")) != null)
			setAbsLabelVisible(isTrue(s));
		if ((s = getParameter("ezVisible")) != null)
			setEzVisible(isTrue(s));
		if ((s = getParameter("bondLengthVisible")) != null)
			setBondLengthVisible(isTrue(s));
		if ((s = getParameter("rgroupsVisible")) != null)
			setRgroupsVisible(isTrue(s));
		else
			setRgroupsVisible(true);
		if ((s = getParameter("label|atomSymbolsVisible")) != null)
			setAtomSymbolsVisible(isTrue(s));
		else
			setAtomSymbolsVisible(true);

		// For each set index 0..63, setColorN or atomSetColorN gives the atom set color and
		// bondSetColorN the bond set color, each only when written with a leading #.
		for (int i=0; i<=63; i++) {
			s = getParameter(new StringBuffer().append("setColor").append(i).append("|atomSetColor").append(i).toString());
			if (s != null && s.length() != 0 && s.charAt(0) == '#')
				painterCommon.setAtomSetColor(i, Color.decode(s));
		}
		for (int i=0; i<=63; i++) {
			s = getParameter(new StringBuffer().append("bondSetColor").append(i).toString());
			if (s != null && s.length() != 0 && s.charAt(0) == '#')
				painterCommon.setBondSetColor(i, Color.decode(s));
		}
		animFPS = 10;
		if ((s = getParameter("animFPS")) != null)
			animFPS = Double.valueOf(s).doubleValue();
		animDelay = 0;
		if ((s = getParameter("animDelay")) != null)
			animDelay = Double.valueOf(s).doubleValue();
		if ((s = getParameter("copyAsFormat")) != null)
			userSettings.setCopyAsFormat(s);
		if ((s = getParameter("copyOpts")) != null)
			userSettings.setCopyOpts(s);
		if ((s = getParameter("defaultSaveFormat")) != null)
			userSettings.setDefaultSaveFormat(s);
	}

	protected void molStart()
	{
	}

	protected void checkWrite()
	{
		// Probes the security manager with a test file path in the user's home; no manager means
		// allowed. Only the permission is checked, nothing is written.
		try {
			SecurityManager m = System.getSecurityManager();
			if (m != null) {
				String homePath = System.getProperty("user.home");
				File testFile = new File(homePath, "test.mol");
				m.checkWrite(testFile.getPath());
			}
			checkWriteEnableActions(true);
		} catch (SecurityException ex) {
			checkWriteEnableActions(false);
		}
	}

	protected void checkRead()
	{
		checkReadEnableActions(isReadEnabled());
	}

	public boolean isReadEnabled()
	{
		try {
			SecurityManager m = System.getSecurityManager();
			if (m != null) {
				String homePath = System.getProperty("user.home");
				File testFile = new File(homePath, "test.mol");
				m.checkRead(testFile.getPath());
			}
			return true;
		} catch (SecurityException ex) {
			return false;
		}
	}

	protected abstract void checkReadEnableActions(boolean enable);

	public boolean isWriteEnabled()
	{
		return writeEnabled;
	}

	protected void checkWriteEnableActions(boolean enable)
	{
		// The base version only records the result; isWriteEnabled and isImagePosted read it.
		writeEnabled = enable;
	}

	public static void setColors(Container container, Color bg, Color fg)
	{
		// Applies the colors to the container and every descendant.
		container.setBackground(bg);
		container.setForeground(fg);
		for (int i=0; i < container.getComponentCount(); i++)
		{
			Component current = container.getComponent(i);
			current.setBackground(bg);
			current.setForeground(fg);
			if (current instanceof Container)
				setColors((Container)current, bg, fg);
		}
	}

	protected static void addOrRmActionListener(JMenu menu, ActionListener l, boolean rm)
	{
		// Recurses into submenus and skips the Action* menu item types, which take their events
		// from their actions.
		Component[] ms = menu.getMenuComponents();
		for (int i=0; i<ms.length; i++)
		{
			if (ms[i] instanceof JMenuItem)
			{
				JMenuItem item = (JMenuItem)ms[i];
				if (item instanceof JMenu)
					addOrRmActionListener((JMenu) item, l, rm);
				else if (!(item instanceof ActionMenuItem ||
						   item instanceof ActionCheckBoxMenuItem ||
						   item instanceof ActionRadioButtonMenuItem))
				{
					if (rm)
						item.removeActionListener(l);
					else
						item.addActionListener(l);
				}
			}
		}
	}

	protected final void changeProperty(String key, String value)
	{
		// Keys are lowercased to match getParameter; a null value removes the key.
		if (properties != null) {
			if (value != null)
				properties.put(key.toLowerCase(), value);
			else
				properties.remove(key.toLowerCase());
		}
	}

	public Cursor getCurrentCursor()
	{
		// The wait cursor wins while busy; otherwise the navigation bits 3..5 index
		// navmodeCursors.
		return
			waitcount > 0 ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) :
				navmodeCursors[(getDispopts()&0x38)>>3];
	}

	/**
	 * Default implementation of cursor initializer
	 *
	 * @see #initCursor(Component)
	 */
	protected void initCursor()
	{
		initCursor(this);
	}

	/**
	 * @param comp component to init cursor on, not <code>null</code>
	 */
	final protected void initCursor(Component comp)
	{
		// Works on the enclosing window and does nothing before there is one. Off the event thread
		// the change goes to a worker thread that waits for the event thread, so the caller never
		// blocks on it.
		while (comp != null && !(comp instanceof Window))
			comp = comp.getParent();
		if (comp != null) {
			cursor = getCurrentCursor();
			if (EventQueue.isDispatchThread())
				setMarvinCursor(cursor, comp);
			else {
				runArgs.addElement(new Object[] {"MRV-setCursor", comp});
				try {
					(new Thread(this, "MRV-setCursor")).start();
				} catch (SecurityException ex) {
					// If the thread cannot be created, the first queued item is taken back and the
					// cursor set on the current thread instead.
					System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
					System.err.flush();
					synchronized (runArgs) {
						comp = (Component)((Object[])runArgs.elementAt(0))[1];
						runArgs.removeElementAt(0);
					}
					setMarvinCursor(cursor, comp);
					System.err.println(" survived!");
				}
			}
		}
	}

	/**
	 * Connected to this.run();
	 *
	 * @see #initCursor
	 */
	protected abstract void setMarvinCursor(Cursor c);

	/**
	 * @see #initCursor
	 */
	private void setMarvinCursor(Cursor c, Component comp)
	{
		// Only default and wait cursors go on the panel and its window; for the image cursors both
		// get the arrow, and the cursor itself reaches only the abstract setMarvinCursor(Cursor).
		int type = c != null ? c.getType() : Cursor.DEFAULT_CURSOR;
		if (type == Cursor.DEFAULT_CURSOR || type == Cursor.WAIT_CURSOR) {
			setCursor(c);
			comp.setCursor(c);
		} else {
			Cursor cDef = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			setCursor(cDef);
			comp.setCursor(cDef);
		}
		setMarvinCursor(c);
	}

	/**
	 * @see #cleanActionPerformed
	 */
	protected abstract void clean(int cleanDim);

	protected static boolean isTrue(String s)
	{
		// Case-insensitive true, on or all count as true; anything else, including null, is false.
		if (s != null) {
			s = s.toLowerCase();
			if (s.equals("true") || s.equals("on") || s.equals("all"))
				return true;
		}
		return false;
	}
	
	private Point getAbsoluteLocation() {
		Point p = null;
		Component c = this;
		// Each step overwrites p, so the result is the location of the outermost ancestor rather
		// than a sum of offsets; endKeyPress compares it to tell whether the window moved.
		while (c != null) {
			p = c.getLocation();
			c = c.getParent();
		}
		return p;
	}

	public void beginKeyPress() {
		keyPressWindowLocation = getAbsoluteLocation();
	}
	
	public void resetKeyPress() {
		keyPressWindowLocation = null;
	}
	
	public boolean endKeyPress() {
		// False when beginKeyPress was not called or the outermost location changed since.
		if (keyPressWindowLocation != null) {
			Point windowLocation = getAbsoluteLocation();
			return keyPressWindowLocation.equals(windowLocation);
		} else {
			return false;
		}
	}

	public Image getImage(String filename)
	{
		Image img = null;
		// Applets resolve filename against the document base, and an invalid URL yields null;
		// otherwise filename is passed to the toolkit as a local path.
		if (applet != null) {
			try {
				URL url = new URL(applet.getDocumentBase(), filename);
				img = applet.getImage(url);
			} catch (MalformedURLException ex) {}
		} else
			img = Toolkit.getDefaultToolkit().getImage(filename);
		return img;
	}

	private void disposeFrame(Window w)
	{
		// Windows that listen to the panel are detached first, so disposed windows receive no
		// further events from it.
		if (w instanceof PropertyChangeListener && changeListeners != null)
			changeListeners.removePropertyChangeListener((PropertyChangeListener)w);
		w.setVisible(false);
		w.dispose();
	}

	private void createVecs()
	{
		// Creates the listener support once; many setters call this first so they can fire before
		// init(0) has run.
		if (changeListeners == null)
			changeListeners = new PropertyChangeSupport(this);
	}

	private void initActions()
	{
		// Builds the actions, syncs display and option menu state from the painter and settings,
		// then creates the plugin manager and its actions when a plugin configuration or toolfiles
		// parameter exists.
		commonActions = new CommonActions(this, navmodeMap, navmodeNoneLabel);
		commonActions.initAccelerators(this);

		// init menu items
		// dispopts submenu
		DispOptsActions dispOptsActions = commonActions.getDispOptsActions();
		dispOptsActions.setDispOpts(getDispopts());
		dispOptsActions.getImplicitHActions().setEnabled(painterCommon.isImplicitHEnabled());

		setClean2dOpts(userSettings.getClean2dOpts());
		setClean3dOpts(userSettings.getClean3dOpts());
		setAromatizeMethod(userSettings.getAromatizeMethod());

		if (pluginManager == null && pluginsAvailable())
			initPluginManager();

		if (pluginManager != null)
			initPluginActions();
	}

	/**
	 * Creates an action and registers its keystroke.
	 *
	 * @param stroke may be <code>null</code>
	 * @see #initAccelerators(Action, KeyStroke[])
	 */
	protected final MAction createAction(String name, String text, KeyStroke stroke)
	{
		MAction action = new MAction(name, text, stroke);
		// A null stroke registers only the action map entry.
		initAccelerators(action, stroke != null ? new KeyStroke[]{ stroke } : null);
		return action;
	}

	/**
	 * Initialize keystrokes for a specific <code>action</code> and for a container.
	 *
	 * @param strokes may be <code>null</code>
	 * @see #createAction
	 */
	final protected void initAccelerators(Action action, KeyStroke[] strokes)
	{
		// The action command links each keystroke, in both the focused and the ancestor-of-focused
		// input maps, to the action stored in the action map under that command.
		Object actionName = action.getValue(Action.ACTION_COMMAND_KEY);
		if (strokes != null) {
			for (int i=0; i<strokes.length; i++) {
				KeyStroke stroke = strokes[i];
				getInputMap(WHEN_FOCUSED).put(stroke, actionName);
				getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, actionName);
			}
		}
		getActionMap().put(actionName, action);
	}

	/**
	 * Runs the calculation of a Tools menu item on a molecule, in a thread of its own.
	 *
	 * @return <code>false</code> if the command is not a Tools menu item
	 */
	protected final boolean runPluginAction(String command, Molecule mol)
	{
		// Matches the command against the plugin actions' commands; on a match the tools menu is
		// disabled and a runPlugin item with the toolfiles parameter, molecule, plugin index and
		// program name is queued for a new worker thread.
		for (int i=0; pluginActions != null && i<pluginActions.length; i++)
			if (pluginActions[i].getValue(Action.ACTION_COMMAND_KEY).equals(command)) {
				if (toolsMenu != null)
					toolsMenu.setEnabled(false);
				runArgs.addElement(new Object[] {"runPlugin", getParameter("toolfiles"), mol, new Integer(i), getProgName()});
				(new Thread(this)).start();
				return true;
			}
		return false;
	}

	private boolean pluginsAvailable()
	{
		return isPluginsConfigExists || getParameter("toolfiles") != null;
	}

	/**
	 * Initialize transient structures
	 */
	private void initTransient()
	{
		// Called from the constructor and from readObject, because serialization leaves transient
		// fields unset.
		loaders = new Vector();
		molPanelLock = new Object();
	}

	private void initPluginManager()
	{
		try {
			// The manager is kept only if its init callback returns non-null; any exception leaves
			// plugins disabled.
			pluginManager = (CallbackIface)Class.forName("beldetia.marvin.plugin.PluginManager").newInstance();
			if (pluginManager.callback("init", this) != null)
				return;
			pluginManager = null;
		} catch (Exception ex) {}
	}

	private void initPluginActions()
	{
		// A plugin mnemonic is encoded by prefixing the label with the quoted character, e.g. x
		// and Label give 'x'Label, the form getLabelResource strips.
		int count = (Integer)pluginManager.callback("getCount", null);
		pluginActions = new MAction[count];
		pluginGroups = new String[count];
		pluginGroupMnemonics = new char[count];
		for (int i = 0; i < count; i ++)
		{
			Integer n = new Integer(i);
			String menu = (String) pluginManager.callback("getMenu", n);
			String key = (String) pluginManager.callback("getKey", n);
			Character mnemonic = (Character) pluginManager.callback("getMnemonic", n);
			if (mnemonic != null)
				menu = "'" + mnemonic + "'" + menu;

			String group = (String) pluginManager.callback("getGroup", n);
			Character groupMnemonic = (Character) pluginManager.callback("getGroupMnemonic", n);

			// Each action is named plugin_ followed by the plugin's key.
			pluginActions[i] = new MAction("plugin_" + key, menu);
			pluginGroups[i] = group;
			pluginGroupMnemonics[i] = groupMnemonic != null ? groupMnemonic.charValue() : 0;
		}
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException
	{
		// Restores transient state after default deserialization, resyncs menu items and shows
		// each registered window whose stored count is nonzero.
		s.defaultReadObject();
		initTransient();
		// reinitialize the menu item states
		setDispoptsMenuItems();

		Enumeration e = vframes.keys();
		for( ; e.hasMoreElements(); ) {
			Window w = (Window)e.nextElement();
			Integer i = (Integer)vframes.get(w);
			w.setVisible(i != null && i.intValue() != 0 );
		}
	}

	public boolean setSkin(String skinPath)
	{
		try {
			// Installs the look and feel and records it; on failure nothing else changes and false
			// is returned.
			UIManager.setLookAndFeel(skinPath);
			userSettings.put("skin", skinPath);
			changeProperty("skin", skinPath);
		} catch (Exception ex) {
			return false;
		}
		// update GUI components
		Vector done = new Vector();
		if (applet != null) {
			SwingUtilities.updateComponentTreeUI(applet);
			applet.validate();
			done.addElement(applet);
		}

		SwingUtilities.updateComponentTreeUI(MolPanel.this);
		MolPanel.this.validate();
		done.addElement(MolPanel.this);

		Container topLevel = MolPanel.this;
		while (topLevel != null && !(topLevel instanceof Window))
			topLevel = topLevel.getParent();
		if (topLevel != null && !done.contains(topLevel)) {
			SwingUtilities.updateComponentTreeUI(topLevel);
			topLevel.validate();
		}

		// refresh view frames
		Window w = null;
		for (Enumeration keys = vframes.keys(); keys.hasMoreElements();)
			try {
				Object obj = keys.nextElement();
				if (!done.contains(obj)) {
					w = (Window)obj;
					SwingUtilities.updateComponentTreeUI(w);
					w.pack();
					done.addElement(w);
				}
			} catch (ClassCastException ex) {}
		return true;
	}

	public static String getColorSchemeName(String format)
	{
		return DispOptsActions.getColorSchemeName(format);
	}

	public boolean isSaveIniEnabled()
	{
		return saveIniEnabled;
	}

	/**
	 * @see #saveIniEnabled
	 */
	public void setSaveIniEnabled(boolean saveIniEnabled)
	{
		if (getParentMolPanel() != null)
			throw new IllegalArgumentException("Cannot enable ini file saving for child window");
		this.saveIniEnabled = saveIniEnabled;
	}

	public UserSettings getUserSettings()
	{
		return userSettings;
	}

	public void setUserSettings(UserSettings value)
	{
		userSettings = value;
	}

	public void propertyChange(PropertyChangeEvent ev)
	{
		// Size, font and wedge events from any source update the painter and repaint; clean
		// options and aromatize method are taken over only when userSettings is the source.
		if (painterCommon == null)
			return;

		Object src = ev.getSource();
		String key = ev.getPropertyName();
		Object value = ev.getNewValue();
		if (key.equals("downWedge")) {
			painterCommon.setDownWedge((String)value);
			repaintMols();
		} else if (key.equals("atomFont")) {
			setAtomFont((Font)value);
			repaintMols();
		} else if (key.equals("atomsize")) {
			// setAtomsize writes the value to settings and the parameter table; the painter is not
			// changed here.
			setAtomsize(((Double)value).doubleValue());
			repaintMols();
		} else if (key.equals("wireThickness")) {
			painterCommon.setWireThickness(((Double)value).doubleValue());
			repaintMols();
		} else if (key.equals("stickThickness")) {
			painterCommon.setStickThickness(((Double)value).doubleValue());
			repaintMols();
		} else if (key.equals("ballRadius")) {
			painterCommon.setBallRadius(((Double)value).doubleValue());
			repaintMols();
		} else if (src == userSettings) {
			if (key.equals("clean2dOpts")) {
				setClean2dOpts(userSettings.getClean2dOpts());
			} else if (key.equals("clean3dOpts")) {
				setClean3dOpts(userSettings.getClean3dOpts());
			} else if (key.equals("aromatizeMethod")) {
				setAromatizeMethod(userSettings.getAromatizeMethod());
			}
		}
	}

	/**
	 * Returns the small font.
	 */
	public Font getSmallFont()
	{
		return smallFont;
	}

	private static Component getMarvinMenuBarContainer(JRootPane rootPane)
	{
		Component c;
		// Walks up from rootPane to the first JRootPane or JFrame that has a menu bar; null when
		// none has one.
		for (c=rootPane; c != null; c=c.getParent()) {
			JMenuBar menubar = null;
			if (c instanceof JRootPane)
				menubar = ((JRootPane)c).getJMenuBar();
			if (c instanceof JFrame)
				menubar = ((JFrame)c).getJMenuBar();
			if (menubar != null)
				break;
		}
		return c;
	}

	/**
	 * Retrieve the JMenuBar of the parent JRootPane in which the MolPanel is.
	 */
	public static JMenuBar getMarvinMenuBar(JRootPane rootPane)
	{
		Component c = getMarvinMenuBarContainer(rootPane);
		if (c == null)
			return null;
		if (c instanceof JRootPane)
			return ((JRootPane)c).getJMenuBar();
		if (c instanceof JFrame)
			return ((JFrame)c).getJMenuBar();
		return null;
	}

	protected static boolean updateMarvinMenuBar(JRootPane rootPane, JMenuBar menuBar)
	{
		Component c = getMarvinMenuBarContainer(rootPane);
		if (c != null) {
			if (c instanceof JRootPane) {
				((JRootPane)c).setJMenuBar(menuBar);
				// A root pane is revalidated so the new bar is laid out; a frame handles that
				// itself.
				c.validate();
				return true;
			}
			if (c instanceof JFrame) {
				((JFrame)c).setJMenuBar(menuBar);
				return true;
			}
		}
		return false;
	}

	public static JMenu createMenuG(String resourceName)
	{
		return SwingUtil.createMenu(GRESOURCES, resourceName, true);
	}

	public static JMenu createMenuG(String resourceName, boolean mn)
	{
		return SwingUtil.createMenu(GRESOURCES, resourceName, mn);
	}

	protected static String getDefaultLocales()
	{
		String defaultLocales = null;
		// GRESOURCES is null while it is itself being loaded in the static block, which gives null
		// default locales then; a bundle without LOCALES also gives null.
		if (GRESOURCES != null) {
			try {
				defaultLocales = GRESOURCES.getString("LOCALES");
			} catch (MissingResourceException ex) {}
		}
		return defaultLocales;
	}

	public static ResourceBundle getResourceBundle(String name)
	{
		return CommandPlugger.getResourceBundle(
			name,
			getDefaultLocales());
	}

	/**
	 *
	 * Use this for getting text instead of button labels from resource bundles.
	 */
	public static String getLabelResource(ResourceBundle res, String key)
	{
		// Strips a leading mnemonic of the form 'x', e.g. 'F'File becomes File; texts of three
		// characters or fewer are left alone.
		String text = res.getString(key);
		// remove mnemonic if exists.
		if (text.startsWith("'") && text.length() > 3 && text.charAt(2) == '\'')
			text = text.substring(3);

		return text;
	}

	public static final boolean changeFocus(Component comp)
	{
		if (!NETSCAPE_FOCUS_CRASH_BUG) {
			requestFocusInWindow(comp);
			return true;
		}
		return false;
	}
	
	public static final boolean allowKeyListener(Component comp, KeyListener k)
	{
		// Adds the listener unless the focus-crash flag is set and comp is not a Window; the
		// result is always true.
		if (!NETSCAPE_FOCUS_CRASH_BUG || (comp instanceof Window && NETSCAPE_FOCUS_CRASH_BUG))
			comp.addKeyListener(k);
		return true;
	}

	/**
	 * @return <code>true</code> if My Templates are enabled, <code>false</code> by default
	 */
	public boolean isMyTemplatesEnabled()
	{
		return false;
	}

	/**
	 * Connected to #beginHourglass() and #endHourglass()
	 */
	public void js(String command)
	{
		// Scripting works only in applets; the module is loaded once and given the applet, and
		// each command is passed to it after the busy count is released.
		if (applet == null)
			return;
		try {
			beginHourglass();
			try {
				if (jscripter == null) {
					jscripter = (MarvinModule)MarvinModule.load("view.JavaScripter", this);
					if (jscripter != null)
						jscripter.modfunc(applet);
				}
			} finally {
				endHourglass();
			}
			if (jscripter != null)
				jscripter.modfunc(command);
		} catch (SecurityException ex) {
			errorDisplay.firewallError(ex, null);
		}
	}

	/**
	 * @return the Marvin version
	 */
	final public String getVersion()
	{
		return mver;
	}

	public static void allowFocus(Component comp, boolean b)
	{
		try {
			Class[] types = new Class[] { boolean.class };
			// Calls setFocusable reflectively; components without it are silently left unchanged.
			comp.getClass().getMethod("setFocusable", types).invoke(comp, new Boolean(b));
		} catch (Throwable ex) {}
	}

	/**
	 * Use this if possible instead of <code>requestFocusInWindow</code> which is
	 * introduced in jdk 1.4.
	 */
	public static void requestFocusInWindow(Component comp)
	{
		if (comp == null)
			return;
		try {
			// Calls requestFocusInWindow reflectively and falls back to requestFocus when that
			// fails.
			comp.getClass().getMethod("requestFocusInWindow").invoke(comp);
		} catch (Throwable ex) {
			comp.requestFocus();
		}
	}

	public void storeGlobalGUIProperties(MolExportModule exporter)
	{
		// Acts only for MRV export and only when settings allow saving GUI properties; the
		// container is cleared and just the background color is written before it goes to the
		// exporter.
		if (exporter != null && exporter instanceof MrvExport) {
			if (userSettings.getSaveGUIPropertiesInMRV()) {
				if (globalGUIProperties == null)
					globalGUIProperties = new MPropertyContainer();
				else
					globalGUIProperties.clear();
			} else {
				return;
			}
			final String molbgString = ColorParser.toString(getMolbg());
			MStringProp molbgProp = new MStringProp(molbgString);
			globalGUIProperties.set("backgroundRGB", molbgProp);
			((MrvExport)exporter).setGlobalGUIProperties(globalGUIProperties);
		}
	}

	public void setGlobalGUIProperties(MPropertyContainer newGlobalGUIProperties)
	{
		// Applies each property present in the container through the regular setters, so menus,
		// settings and events follow; absent keys leave the current state untouched.
		globalGUIProperties = newGlobalGUIProperties;
		if (globalGUIProperties != null) {
			MBooleanProp setColoringEnabledProp = (MBooleanProp) globalGUIProperties.get("setColoringEnabled");
			if (setColoringEnabledProp != null)
				setSetColoringEnabled(setColoringEnabledProp.booleanValue());
			MBooleanProp atomNumVisibleProp = (MBooleanProp) globalGUIProperties.get("atomNumbersVisible");
			if (atomNumVisibleProp != null)
				setAtomNumbersVisible(atomNumVisibleProp.booleanValue());
			MBooleanProp atomMapVisibleProp = (MBooleanProp) globalGUIProperties.get("atomMappingVisible");
			if (atomMapVisibleProp != null)
				setAtomMappingVisible(atomMapVisibleProp.booleanValue());
			MBooleanProp grinvVisibleProp = (MBooleanProp) globalGUIProperties.get("grinvVisible");
			if (grinvVisibleProp != null)
				setGrinvVisible(grinvVisibleProp.booleanValue());
			MBooleanProp viewExplHProp = (MBooleanProp) globalGUIProperties.get("viewExplicitH");
			if (viewExplHProp != null)
				setViewExplicitH(viewExplHProp.booleanValue());
			MBooleanProp explhProp = (MBooleanProp) globalGUIProperties.get("explicitH");
			if (explhProp != null)
				setExplicitH(explhProp.booleanValue());
			MBooleanProp ezVisibleProp = (MBooleanProp) globalGUIProperties.get("ezVisible");
			if (ezVisibleProp != null)
				setEzVisible(ezVisibleProp.booleanValue());
			MBooleanProp bondLengthVisibleProp = (MBooleanProp) globalGUIProperties.get("bondLengthVisible");
			if (bondLengthVisibleProp != null)
				setBondLengthVisible(bondLengthVisibleProp.booleanValue());
			MBooleanProp bondDraggedAlongProp = (MBooleanProp) globalGUIProperties.get("bondDraggedAlong");
			if (bondDraggedAlongProp != null)
				userSettings.setBondDraggedAlong(bondDraggedAlongProp.booleanValue());
			MBooleanProp valenceErrorVisibleProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
			if (valenceErrorVisibleProp != null)
				setValenceErrorVisible(valenceErrorVisibleProp.booleanValue());
			MBooleanProp reactionErrorVisibleProp = (MBooleanProp) globalGUIProperties.get("reactionErrorVisible");
			if (reactionErrorVisibleProp != null)
				setReactionErrorVisible(reactionErrorVisibleProp.booleanValue());
			MIntegerProp dispQualityProp = (MIntegerProp)globalGUIProperties.get("dispQuality");
			if (dispQualityProp != null)
				setDispQuality(dispQualityProp.intValue());
			MIntegerProp chiralitySupportProp = (MIntegerProp)globalGUIProperties.get("chiralitySupport");
			if (chiralitySupportProp != null)
				setChiralitySupport(chiralitySupportProp.intValue());
			MStringProp invisibleSetsProp = (MStringProp)globalGUIProperties.get("invisibleSets");
			// invisibleSets is stored as the decimal string of the long mask.
			if (invisibleSetsProp != null)
				setInvisibleSets((new Long(invisibleSetsProp.stringValue())).longValue());
			MDoubleProp atomsizeProp = (MDoubleProp)globalGUIProperties.get("atomsize");
			if (atomsizeProp != null)
				setAtomsize(atomsizeProp.doubleValue());
			MDoubleProp bondSpacingProp = (MDoubleProp)globalGUIProperties.get("bondSpacing");
			if (bondSpacingProp != null)
				setBondSpacing(bondSpacingProp.doubleValue());
			MDoubleProp wireThicknessProp = (MDoubleProp)globalGUIProperties.get("wireThickness");
			if (wireThicknessProp != null)
				setWireThickness(wireThicknessProp.doubleValue());
			MDoubleProp stickThicknessProp = (MDoubleProp)globalGUIProperties.get("stickThickness");
			if (stickThicknessProp != null)
				setStickThickness(stickThicknessProp.doubleValue());
			MDoubleProp ballRadiusProp = (MDoubleProp)globalGUIProperties.get("ballRadius");
			if (ballRadiusProp != null)
				setBallRadius(ballRadiusProp.doubleValue());
			MStringProp renderingProp = (MStringProp)globalGUIProperties.get("rendering");
			if (renderingProp != null)
				setRendering(renderingProp.stringValue());
			MStringProp downWedgeProp = (MStringProp)globalGUIProperties.get("downWedge");
			if (downWedgeProp != null)
				setDownWedge(downWedgeProp.stringValue());
			MStringProp anybondProp = (MStringProp)globalGUIProperties.get("anybond");
			if (anybondProp != null)
				setAnyBond(anybondProp.stringValue());
			MBooleanProp atomSymbolVisible3DProp = (MBooleanProp)globalGUIProperties.get("atomSymbolVisible3D");
			if (atomSymbolVisible3DProp != null)
				setAtomSymbolsVisible(atomSymbolVisible3DProp.booleanValue());
			MStringProp implicitHProp = (MStringProp)globalGUIProperties.get("implicitH");
			if (implicitHProp != null)
				setImplicitH(implicitHProp.stringValue());
			MStringProp backgroundRGBProp = (MStringProp)globalGUIProperties.get("molbg");
			// molbg, written by getGlobalGUIProperties, is preferred over backgroundRGB, written
			// by storeGlobalGUIProperties; only colors starting with # are applied.
			if (backgroundRGBProp == null)
				backgroundRGBProp = (MStringProp)globalGUIProperties.get("backgroundRGB");
			if (backgroundRGBProp != null) {
				String rgb = backgroundRGBProp.stringValue();
				if (rgb.length() != 0 && rgb.charAt(0) == '#')
					setMolbg(Color.decode(rgb));
			}
			MBooleanProp lonePairsVisibleProp = (MBooleanProp)globalGUIProperties.get("lonePairsVisible");
			if (lonePairsVisibleProp != null)
				setLonePairsVisible(lonePairsVisibleProp.booleanValue());
			MBooleanProp rgroupsVisibleProp = (MBooleanProp)globalGUIProperties.get("rgroupsVisible");
			if (rgroupsVisibleProp != null)
				setRgroupsVisible(rgroupsVisibleProp.booleanValue());
			MStringProp viewNavMode2dProp = (MStringProp)globalGUIProperties.get("viewNavMode2d");
			if (viewNavMode2dProp != null)
				setViewNavmode2d(viewNavMode2dProp.stringValue());
			MStringProp viewNavMode3dProp = (MStringProp)globalGUIProperties.get("viewNavMode3d");
			if (viewNavMode3dProp != null)
				setViewNavmode3d(viewNavMode3dProp.stringValue());
			MBooleanProp autoScaleProp = (MBooleanProp)globalGUIProperties.get("autoScale");
			if (autoScaleProp != null)
				setAutoScale(autoScaleProp.booleanValue());
			MBooleanProp absLabelVisibleProp = (MBooleanProp)globalGUIProperties.get("absLabelVisible");
			if (absLabelVisibleProp != null)
				setAbsLabelVisible(absLabelVisibleProp.booleanValue());
			MStringProp colorSchemeProp = (MStringProp)globalGUIProperties.get("colorScheme");
			if (colorSchemeProp != null)
				setColorScheme(colorSchemeProp.stringValue());
		}
	}

	public MPropertyContainer getGlobalGUIProperties()
	{
		// Builds a fresh container from the current display state when settings allow saving,
		// caches it and returns it; otherwise clears the cache and returns null.
		if (userSettings.getSaveGUIPropertiesInMRV()) {
			MPropertyContainer ret = new MPropertyContainer();
			ret.set("saveproperties", new MBooleanProp(true));
			ret.set("setColoringEnabled", new MBooleanProp(isSetColoringEnabled()));
			ret.set("atomNumbersVisible", new MBooleanProp(isAtomNumbersVisible()));
			ret.set("atomMappingVisible", new MBooleanProp(isAtomMappingVisible()));
			ret.set("grinvVisible", new MBooleanProp(isGrinvVisible()));
			ret.set("explicitH", new MBooleanProp(getExplicitH()));
			ret.set("viewExplicitH", new MBooleanProp(userSettings.getViewExplicitH()));
			ret.set("ezVisible", new MBooleanProp(isEzVisible()));
			ret.set("bondLengthVisible", new MBooleanProp(isBondLengthVisible()));
			ret.set("bondDraggedAlong", new MBooleanProp(userSettings.isBondDraggedAlong()));
			ret.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
			ret.set("reactionErrorVisible", new MBooleanProp(userSettings.isReactionErrorVisible()));
			ret.set("atomSymbolVisible3D", new MBooleanProp(isAtomSymbolsVisible()));
			ret.set("rgroupsVisible", new MBooleanProp(isRgroupsVisible()));
			// If ColorParser rejects the background, molbg is left out.
			try {
				final String molbgString = ColorParser.toString(getMolbg());
				ret.set("molbg", new MStringProp(molbgString));
			} catch (IllegalArgumentException ex) {}
			ret.set("dispQuality", new MIntegerProp(getDispQuality()));
			ret.set("chiralitySupport", new MIntegerProp(getChiralitySupport()));
			ret.set("invisibleSets", new MStringProp(Long.toString(getInvisibleSets())));
			ret.set("atomsize", new MDoubleProp(userSettings.getAtomSize()));
			ret.set("bondSpacing", new MDoubleProp(userSettings.getBondSpacing()));
			ret.set("wireThickness", new MDoubleProp(userSettings.getWireThickness()));
			ret.set("stickThickness", new MDoubleProp(userSettings.getStickThickness()));
			ret.set("ballRadius", new MDoubleProp(getBallRadius()));
			ret.set("rendering", new MStringProp(getRendering()));
			ret.set("downWedge", new MStringProp(userSettings.getDownWedge()));
			ret.set("anybond", new MStringProp(getAnyBond()));
			ret.set("atomFont", new MFontProp(userSettings.getAtomFont()));
			ret.set("implicitH", new MStringProp(getImplicitH()));
			ret.set("lonePairsVisible", new MBooleanProp(areLonePairsVisible()));
			ret.set("viewNavMode2d", new MStringProp(userSettings.getViewNavmode2d()));
			ret.set("viewNavMode3d", new MStringProp(userSettings.getViewNavmode3d()));
			ret.set("autoScale", new MBooleanProp(getAutoScale()));
			ret.set("absLabelVisible", new MBooleanProp(isAbsLabelVisible()));
			ret.set("colorScheme", new MStringProp(getColorScheme()));
			
			globalGUIProperties = ret;
		} else {
			globalGUIProperties = null;
		}
		return globalGUIProperties;
	}


	public boolean getSaveGlobalGUIProperties()
	{
		// Besides returning the setting, records it in the container under saveguiproperties,
		// creating the container if needed; the read and write variants below do the same with
		// their own keys.
		boolean ret = userSettings.getSaveGUIPropertiesInMRV();
		if (globalGUIProperties == null)
			globalGUIProperties = new MPropertyContainer();
		MBooleanProp saveProp = new MBooleanProp(ret);
		globalGUIProperties.set("saveguiproperties", saveProp);
		return ret;
	}
	
	public void setSaveGlobalGUIProperties(boolean value)
	{
		userSettings.setSaveGUIPropertiesInMRV(value);
		if (globalGUIProperties == null)
			globalGUIProperties = new MPropertyContainer();
		MBooleanProp saveProp = new MBooleanProp(value);
		globalGUIProperties.set("saveguiproperties", saveProp);
	}
	
	public boolean getReadGlobalGUIProperties()
	{
		boolean ret = userSettings.getReadGUIPropertiesFromMRV();
		if (globalGUIProperties == null)
			globalGUIProperties = new MPropertyContainer();
		MBooleanProp readProp = new MBooleanProp(ret);
		globalGUIProperties.set("readguiproperties", readProp);
		return ret;
	}

	public void setReadGlobalGUIProperties(boolean value)
	{
		userSettings.setReadGUIPropertiesFromMRV(value);
		if (globalGUIProperties == null)
			globalGUIProperties = new MPropertyContainer();
		MBooleanProp readProp = new MBooleanProp(value);
		globalGUIProperties.set("readguiproperties", readProp);
	}

	/**
	 * Creates the MarvinSpace viewer, using the applet's codebase if run as an applet.
	 */
	protected CallbackIface loadMSpaceViewer() throws Exception
	{
		// A missing MSpace class or GLProfile is reported through errorDisplay, but the method
		// continues; loading MSpaceViewer then throws to the caller if that class is absent.
		// Applets pass their code base to the three-argument constructor, others a null URL to the
		// two-argument one.
		try {
			Class.forName("beldetia.marvin.space.gui.MSpace");
		} catch (ClassNotFoundException ex) {
			errorDisplay.error("MarvinSpace is not available", ex);
		}
		try {
			Class.forName("com.jogamp.opengl.GLProfile");
		} catch (ClassNotFoundException ex) {
			errorDisplay.error("Jogl is not available", ex);
		}

		Class cls = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
		CallbackIface viewer = null;
		if (applet != null) {
			viewer = (CallbackIface)cls.getConstructor(boolean.class, URL.class, boolean.class).newInstance(Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE);
		} else {
			viewer = (CallbackIface)cls.getConstructor(boolean.class, URL.class).newInstance(Boolean.TRUE, null);
		}
		return viewer;
	}

	protected JDialog getMSpaceDialog(CallbackIface viewer) throws Exception
	{
		if (viewer == null)
			return null;
		// The viewer callback returns either the dialog or a throwable, and the failed cast sorts
		// these out: a native library already loaded by another class loader is reported, other
		// link errors and exceptions are rethrown, anything else is reported as internal.
		Object dialog = viewer.callback("getMSpaceDialog", this);

		JDialog ret = null;
		try {
			ret = (JDialog)dialog;
		} catch (ClassCastException ex) {
			if (dialog instanceof UnsatisfiedLinkError) {
				final UnsatisfiedLinkError ule = (UnsatisfiedLinkError)dialog;
				if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0)
					errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
				else
					throw ule;
			} else if (dialog instanceof Exception) {
				throw (Exception)dialog;
			} else
				errorDisplay.error("Internal error creating MarvinSpace Viewer", ex);
		}
		return ret;
	}
}
