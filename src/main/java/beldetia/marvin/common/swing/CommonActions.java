/*
 * Builds the actions shared by the viewer and the sketcher once, in the constructor, and hands out
 * those same instances through getters, so every menu, toolbar and key binding drives one action
 * object. Most actions call a MolPanel method in one of three ways: through the action helper,
 * through an anonymous MAction that passes on the event source, or through a dedicated action
 * class given the bundle and the panel. Three toggle groups hold the aromatization methods and the
 * clean 2D and clean 3D options. Display options go to a DispOptsActions built from the same
 * panel. initAccelerators binds keys to a few of the actions, and the add...MenuItems methods put
 * the clean groups and their commands into a given menu.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.HydrogenizeAction;
import beldetia.marvin.common.swing.action.OpenMSpaceAction;
import beldetia.marvin.common.swing.action.PreferencesAction;
import beldetia.marvin.common.swing.action.RegenBondsAction;
import beldetia.marvin.common.swing.action.ResetViewAction;
import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * The actions of the panel menus shared by the viewer and the sketcher.
 */
public class CommonActions
{
	/**
	 * Uses the same bundle as DispOptsActions and PagesActions, so every label key used here must
	 * exist in that one bundle.
	 */
	private static final ResourceBundle RESOURCES = DispOptsActions.RESOURCES;

	/** Clean 2D options offered in the menu, and their label keys. */
	private static final String[] CLEAN2D_OPTS = {""};
	/**
	 * Parallel to CLEAN2D_OPTS: entry i is the label key of option i. The callback in the
	 * constructor indexes CLEAN2D_OPTS with the toggle index, so both arrays must have the same
	 * length.
	 */
	private static final String[] CLEAN2D_KEYS = {"clean2dDefault"};
	/** Clean 3D options offered in the menu, and their label keys. */
	private static final String[] CLEAN3D_OPTS = {"S{fast}", "S{fine}"};
	/**
	 * Parallel to CLEAN3D_OPTS. Clicking the second toggle, labelled from "clean3dFine", passes
	 * CLEAN3D_OPTS[1] to the panel.
	 */
	private static final String[] CLEAN3D_KEYS = {"clean3dFast", "clean3dFine"};
	/** Aromatization methods and their label keys. */
	private static final String[] AROMATIZE_METHODS = {"aromatizeGeneral", "aromatizeBasic", "aromatizeLoose"};

	private final MolPanel molPanel;
	private final DispOptsActions dispOptsActions;
	private final ToggleButtonActionGroup aromatizeMethodActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup clean2dOptActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup clean3dOptActions = new ToggleButtonActionGroup();
	private final MAction aromatize, dearomatize, regenBonds, hydrogenize, dehydrogenize;
	private final MAction contractSgroup, expandSgroup, choosebg, whitebg, blackbg;
	private final MAction helpContents, quickHelp, licenses, aboutJVM;
	private final MAction resetView, openMSpace, preferences, saveImage, source, clean2dWedges, clean3dSelConf;

	public CommonActions(MolPanel mp, int[] navmodeMap, String navmodeNoneLabel)
	{
		molPanel = mp;
		dispOptsActions = new DispOptsActions(mp, navmodeMap, navmodeNoneLabel);
		// The group values 0, 1 and 2 equal the toggle indices, and addModes passes that index to
		// doAromatizeMethod. The first method therefore sends 0.
		DispOptsActions.addModes(aromatizeMethodActions, "", AROMATIZE_METHODS,
			new Object[] {Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)}, m -> molPanel.doAromatizeMethod(m));
		// The callback gets the index m of the chosen toggle and turns it back into the option
		// string, so the panel receives the option and not its label key.
		DispOptsActions.addModes(clean2dOptActions, "", CLEAN2D_KEYS, CLEAN2D_OPTS,
			m -> molPanel.doSetClean2dOpts(CLEAN2D_OPTS[m]));
		DispOptsActions.addModes(clean3dOptActions, "", CLEAN3D_KEYS, CLEAN3D_OPTS,
			m -> molPanel.doSetClean3dOpts(CLEAN3D_OPTS[m]));
		// action() drops the ActionEvent, so it is only used where the panel method needs nothing
		// from the event.
		clean2dWedges = action("clean2dWedges", () -> molPanel.doClean2dWedgeBonds());
		clean3dSelConf = action("clean3dSelConf", () -> molPanel.doClean3dSelConf());
		aromatize = action("aromatize", () -> molPanel.doAromatize(true));
		// the panel listens to this one and dearomatizes its molecules
		dearomatize = new MAction("dearomatize", RESOURCES.getString("dearomatize"));
		regenBonds = new RegenBondsAction(RESOURCES, mp);
		hydrogenize = new HydrogenizeAction(RESOURCES, mp, true);
		dehydrogenize = new HydrogenizeAction(RESOURCES, mp, false);
		// Written as an anonymous subclass, not through action(), because doContractSgroup needs
		// the event source and action() ignores the event.
		contractSgroup = new MAction("contractSgroup", RESOURCES.getString("contractSgroup")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doContractSgroup(e.getSource());
			}
		};
		expandSgroup = new MAction("expandSgroup", RESOURCES.getString("expandSgroup")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doExpandSgroup(e.getSource());
			}
		};
		choosebg = action("choosebg", () -> molPanel.doChoosebg());
		// Fixed colors; choosebg instead leaves the choice to doChoosebg.
		whitebg = action("whitebg", () -> molPanel.doBg(Color.white));
		blackbg = action("blackbg", () -> molPanel.doBg(Color.black));
		// The four help actions differ only in the MolPanel.HELP_ constant passed to doHelp.
		helpContents = action("helpContents", () -> molPanel.doHelp(MolPanel.HELP_CONTENTS));
		quickHelp = action("quickHelp", () -> molPanel.doHelp(MolPanel.HELP_QUICKHELP));
		licenses = action("licenses", () -> molPanel.doHelp(MolPanel.HELP_LICENSES));
		aboutJVM = action("aboutJVM", () -> molPanel.doHelp(MolPanel.HELP_ABOUTJVM));
		// From here on, each action is its own class built from the shared bundle and the panel.
		resetView = new ResetViewAction(RESOURCES, mp);
		openMSpace = new OpenMSpaceAction(RESOURCES, mp);
		preferences = new PreferencesAction(RESOURCES, mp);
		saveImage = new SaveImageAction(RESOURCES, mp);
		source = new SourceAction(RESOURCES, mp);
	}

	/**
	 * An action labelled by the bundle entry <code>name</code> that runs <code>r</code>.
	 */
	private static MAction action(String name, final Runnable r)
	{
		// The label is read eagerly, so a missing key makes ResourceBundle.getString throw
		// MissingResourceException while the constructor runs.
		return new MAction(name, RESOURCES.getString(name)) {
			protected void doAction(ActionEvent e)
			{
				r.run();
			}
		};
	}

	/**
	 * Registers the keystrokes of the actions in the panel's input map.
	 */
	public void initAccelerators(MolPanel mp)
	{
		// as and ks are parallel: ks[i] is the keystroke of as[i]. For example, helpContents gets
		// F1 with no modifier, and saveImage gets null, meaning no key.
		Action[] as = {helpContents, resetView, source, saveImage};
		KeyStroke[] ks = {
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
			KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK),
			null};
		for (int i=0; i<as.length; i++) {
			// ACCELERATOR_KEY is set only for non-null keystrokes, so saveImage shows no
			// accelerator.
			if (ks[i] != null)
				as[i].putValue(Action.ACCELERATOR_KEY, ks[i]);
			// The panel is still called for an action without a key, with a null array instead of
			// a one-element array.
			mp.initAccelerators(as[i], ks[i] != null ? new KeyStroke[] {ks[i]} : null);
		}
	}

	/**
	 * Each getter returns the field itself, so callers share its state, such as enabled or
	 * selected, with every other place the action is shown.
	 */
	public DispOptsActions getDispOptsActions()
	{
		return dispOptsActions;
	}

	public ToggleButtonActionGroup getAromatizeMethodActions()
	{
		return aromatizeMethodActions;
	}

	public ToggleButtonActionGroup getClean2dOptActions()
	{
		return clean2dOptActions;
	}

	public ToggleButtonActionGroup getClean3dOptActions()
	{
		return clean3dOptActions;
	}

	public void addClean2DMenuItems(JMenu m, boolean popup)
	{
		// The same flags value goes to the option group and to the wedge command: 44 for a popup,
		// 0 otherwise.
		int flags = popup ? 44 : 0;
		clean2dOptActions.addTo(m, 0, flags);
		// The separator sets the option toggles apart from the clean2dWedges command below it.
		m.addSeparator();
		clean2dWedges.addTo(m, flags);
	}

	public void addClean3DMenuItems(JMenu m, boolean popup)
	{
		clean3dOptActions.addTo(m, 0, popup ? 44 : 0);
		m.addSeparator();
		clean3dSelConf.addTo(m, popup ? 44 : 0);
	}

	/**
	 * Clears the selection of the one-shot option groups (clean options), which are
	 * menu commands rather than states.
	 */
	public void cleanupActionGroups()
	{
		// Index -1 deselects every toggle in both clean groups. The aromatization group is not
		// touched, so its selection stays.
		clean2dOptActions.setSelectedIndex(-1);
		clean3dOptActions.setSelectedIndex(-1);
	}

	public MAction getAromatize()
	{
		return aromatize;
	}

	public MAction getDearomatize()
	{
		return dearomatize;
	}

	public MAction getRegenBondsAction()
	{
		return regenBonds;
	}

	public MAction getHydrogenizeAction()
	{
		return hydrogenize;
	}

	public MAction getDehydrogenizeAction()
	{
		return dehydrogenize;
	}

	public MAction getContractSgroupAction()
	{
		return contractSgroup;
	}

	public MAction getExpandSgroupAction()
	{
		return expandSgroup;
	}

	public MAction getChoosebg()
	{
		return choosebg;
	}

	public MAction getWhitebg()
	{
		return whitebg;
	}

	public MAction getBlackbg()
	{
		return blackbg;
	}

	public MAction getHelpContents()
	{
		return helpContents;
	}

	public MAction getQuickHelp()
	{
		return quickHelp;
	}

	public MAction getLicenses()
	{
		return licenses;
	}

	public MAction getAboutJVM()
	{
		return aboutJVM;
	}

	public MAction getResetViewAction()
	{
		return resetView;
	}

	public MAction getOpenMSpaceAction()
	{
		return openMSpace;
	}

	public MAction getPreferencesAction()
	{
		return preferences;
	}

	public MAction getSaveImageAction()
	{
		return saveImage;
	}

	public MAction getSourceAction()
	{
		return source;
	}
}
