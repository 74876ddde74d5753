/*
 * Creates the display-option actions of a MolPanel: five toggle groups and eleven on/off toggles,
 * each of which calls a panel setter when used. The static helpers toggle and addModes build
 * labelled ToggleButtonActions from the bundle and are shared with CommonActions. setDispOpts goes
 * the other way, unpacking an int of packed display-option bits into the selection states of those
 * actions without calling the panel. The menu builders and getters expose the same instances, so a
 * selection made in one menu shows up in every other view of it.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.JMenu;

/**
 * The display option actions of a panel: implicit H levels, rendering styles, quality,
 * color schemes, navigation modes and the on/off display options.
 */
public class DispOptsActions implements DispOptConsts
{
	/**
	 * Looked up under CommonActions' class name, so this bundle holds the labels of CommonActions,
	 * PagesActions and this class.
	 */
	static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(CommonActions.class.getName());

	private final MolPanel molPanel;
	private final ToggleButtonActionGroup implicitHActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup renderingActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup dispQualityActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup colorSchemeActions = new ToggleButtonActionGroup();
	private final ToggleButtonActionGroup navmodeActions = new ToggleButtonActionGroup();
	private final ToggleButtonAction explicitHAction;
	private final ToggleButtonAction atomSymbolsVisibleAction;
	private final ToggleButtonAction grinvVisibleAction;
	private final ToggleButtonAction atomNumbersVisibleAction;
	private final ToggleButtonAction atomMappingVisibleAction;
	private final ToggleButtonAction bondLengthVisibleAction;
	private final ToggleButtonAction absLabelVisibleAction;
	private final ToggleButtonAction lonePairsVisibleAction;
	private final ToggleButtonAction setColoringEnabledAction;
	private final ToggleButtonAction ezVisibleAction;
	private final ToggleButtonAction rgroupsVisibleAction;

	/**
	 * @param navmodeMap the indices in <code>MM_MODES</code> of the navigation modes offered
	 * @param navmodeNoneLabel label of mode 0 if it is offered, <code>null</code> for the default
	 */
	public DispOptsActions(MolPanel mp, int[] navmodeMap, String navmodeNoneLabel)
	{
		molPanel = mp;
		// With null values, each toggle's group value is its level name, while the callback
		// receives the level's index.
		addModes(implicitHActions, "implicitH.", IMPLICITH_LEVELS, null, m -> molPanel.doSetImplicitH(m));
		addModes(renderingActions, "rendering.", RENDERING_STYLES, null, m -> molPanel.doSetRendering(m));
		// The names "0" and "1" make the label keys "dispQuality.0" and "dispQuality.1". The
		// values are the Integers 0 and 1, which match the indices passed to doSetDispQuality.
		addModes(dispQualityActions, "dispQuality.", new String[] {"0", "1"},
				 new Object[] {Integer.valueOf(0), Integer.valueOf(1)}, m -> molPanel.doSetDispQuality(m));
		addModes(colorSchemeActions, "colorScheme.", COLOR_SCHEMES, null, m -> molPanel.doSetColorScheme(m));
		// With a null map the navigation group stays empty.
		if (navmodeMap != null)
			for (int k=0; k<navmodeMap.length; k++) {
				// The mode string is the action name suffix and the group value. setDispOpts later
				// selects a navigation toggle by this same string through setValue.
				final String mode = MM_MODES[navmodeMap[k]];
				// For example, with navmodeMap {0, 2} and the label "None", the first toggle reads
				// "None" and the second takes its label from "navmode."+MM_MODES[2].
				String label = navmodeMap[k] == 0 && navmodeNoneLabel != null ?
					navmodeNoneLabel : RESOURCES.getString("navmode."+mode);
				navmodeActions.add(toggle("navmode."+mode, label, v -> molPanel.doSetNavmode(mode)), mode);
			}
		// A null label means each toggle reads its label from the bundle key equal to its name,
		// and each passes its new Boolean state to the panel.
		explicitHAction = toggle("explicitH", null, v -> molPanel.doSetExplicitH(v));
		atomSymbolsVisibleAction = toggle("atomSymbolsVisible", null, v -> molPanel.doSetAtomSymbolsVisible(v));
		grinvVisibleAction = toggle("grinvVisible", null, v -> molPanel.doSetGrinvVisible(v));
		atomNumbersVisibleAction = toggle("atomNumbersVisible", null, v -> molPanel.doSetAtomNumbersVisible(v));
		atomMappingVisibleAction = toggle("atomMappingVisible", null, v -> molPanel.doSetAtomMappingVisible(v));
		bondLengthVisibleAction = toggle("bondLengthVisible", null, v -> molPanel.doSetBondLengthVisible(v));
		absLabelVisibleAction = toggle("absLabelVisible", null, v -> molPanel.doSetAbsLabelVisible(v));
		// These four toggles are dedicated classes that take the bundle and the panel, not
		// lambdas.
		lonePairsVisibleAction = new LonePairsVisibleAction(RESOURCES, mp);
		setColoringEnabledAction = new SetColoringEnabledAction(RESOURCES, mp);
		ezVisibleAction = new EzVisibleAction(RESOURCES, mp);
		rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, mp);
	}

	/**
	 * A toggle that passes its new state to <code>f</code>.
	 *
	 * @param label the label, from the bundle entry <code>name</code> if <code>null</code>
	 */
	static ToggleButtonAction toggle(String name, String label, final Consumer<Boolean> f)
	{
		return new ToggleButtonAction(name, label != null ? label : RESOURCES.getString(name)) {
			protected void doAction(ActionEvent e)
			{
				// isSelected() is read when the action fires, and that value is the state handed
				// on.
				f.accept(Boolean.valueOf(isSelected()));
			}
		};
	}

	/**
	 * Adds a toggle for each name to the group; choosing the i-th calls <code>f</code> with i.
	 * The labels are the bundle entries <code>prefix+name</code>.
	 *
	 * @param values the group values, the names if <code>null</code>
	 */
	static void addModes(ToggleButtonActionGroup group, String prefix, String[] names, Object[] values,
						 final IntConsumer f)
	{
		for (int i=0; i<names.length; i++) {
			// Copies i into a final local so that each lambda captures its own index, not the loop
			// variable.
			final int mode = i;
			// values must have at least as many entries as names, since values[i] is read for each
			// name.
			group.add(toggle(prefix+names[i], null, v -> f.accept(mode)), values != null ? values[i] : names[i]);
		}
	}

	/**
	 * Sets the selection states from the display option bits.
	 */
	public void setDispOpts(int d)
	{
		// Low two bits give an index from 0 to 3: for d = 6, d & 3 = 2, so the third level is
		// selected.
		implicitHActions.setSelectedIndex(d & 3);
		// Bits 17 to 19 give an index from 0 to 7. For d = 0x40000, (0x40000 & 0xe0000) >> 17 = 2.
		renderingActions.setSelectedIndex((d & 0xe0000) >> 17);
		dispQualityActions.setSelectedIndex((d & 0x800000) >> 23);
		// Bits 6 and 7 pick the color scheme: d = 0x80 gives index 2.
		colorSchemeActions.setSelectedIndex((d & 0xc0) >> 6);
		try {
			// Bits 3 to 5 index MM_MODES, and the resulting string is matched against the group
			// values set in the constructor. For d = 0x10, (0x10 & 0x38) >> 3 = 2.
			navmodeActions.setValue(MM_MODES[(d & 0x38) >> 3]);
		} catch (IllegalArgumentException ex) {
			// An IllegalArgumentException from setValue leaves no navigation toggle selected
			// instead of stopping the update of the remaining options.
			navmodeActions.setSelectedIndex(-1);
		}
		// Each on/off toggle follows one bit. For d = 6, bit 4 is set, so explicitHAction becomes
		// selected.
		explicitHAction.setSelected((d & 4) != 0);
		setColoringEnabledAction.setSelected((d & 0x100) != 0);
		grinvVisibleAction.setSelected((d & 0x200) != 0);
		atomSymbolsVisibleAction.setSelected((d & 0x400) != 0);
		atomNumbersVisibleAction.setSelected((d & 0x800) != 0);
		atomMappingVisibleAction.setSelected((d & 0x1000) != 0);
		bondLengthVisibleAction.setSelected((d & 0x2000) != 0);
		ezVisibleAction.setSelected((d & 0x10000) != 0);
		lonePairsVisibleAction.setSelected((d & 0x1000000) != 0);
		absLabelVisibleAction.setSelected((d & 0x2000000) != 0);
		rgroupsVisibleAction.setSelected((d & 0x4000000) != 0);
	}

	public ToggleButtonActionGroup getImplicitHActions()
	{
		return implicitHActions;
	}

	public ToggleButtonActionGroup getRenderingActions()
	{
		return renderingActions;
	}

	public ToggleButtonActionGroup getDispQualityActions()
	{
		return dispQualityActions;
	}

	public ToggleButtonActionGroup getColorSchemeActions()
	{
		return colorSchemeActions;
	}

	public ToggleButtonActionGroup getNavmodeActions()
	{
		return navmodeActions;
	}

	public ToggleButtonAction getGrinvVisibleAction()
	{
		return grinvVisibleAction;
	}

	public ToggleButtonAction getAtomNumbersVisibleAction()
	{
		return atomNumbersVisibleAction;
	}

	public ToggleButtonAction getAtomMappingVisibleAction()
	{
		return atomMappingVisibleAction;
	}

	public ToggleButtonAction getLonePairsVisibleAction()
	{
		return lonePairsVisibleAction;
	}

	public ToggleButtonAction getSetColoringEnabledAction()
	{
		return setColoringEnabledAction;
	}

	public ToggleButtonAction getAtomSymbolsVisibleAction()
	{
		return atomSymbolsVisibleAction;
	}

	/**
	 * The implicit H levels and the explicit H toggle.
	 */
	public JMenu createHydrogenMenu(boolean popup)
	{
		int flags = popup ? 44 : 0;
		// The implicit H levels go into their own submenu, and the explicit H toggle follows it in
		// the parent menu.
		JMenu m = SwingUtil.createMenu(RESOURCES, "hydrogens", !popup);
		JMenu sm = SwingUtil.createMenu(RESOURCES, "implicitHydrogens", !popup);
		m.add(sm);
		implicitHActions.addTo(sm, 0, flags);
		explicitHAction.addTo(m, flags);
		return m;
	}

	/**
	 * The label and marker toggles.
	 */
	public JMenu createMiscMenu(boolean popup)
	{
		// Same flags rule as the hydrogen menu: 44 for a popup, 0 otherwise.
		int flags = popup ? 44 : 0;
		// atomSymbolsVisibleAction and setColoringEnabledAction are not placed here; they are
		// reachable only through their getters.
		JMenu m = SwingUtil.createMenu(RESOURCES, "misc", !popup);
		atomNumbersVisibleAction.addTo(m, flags);
		atomMappingVisibleAction.addTo(m, flags);
		grinvVisibleAction.addTo(m, flags);
		lonePairsVisibleAction.addTo(m, flags);
		ezVisibleAction.addTo(m, flags);
		rgroupsVisibleAction.addTo(m, flags);
		bondLengthVisibleAction.addTo(m, flags);
		absLabelVisibleAction.addTo(m, flags);
		return m;
	}

	/**
	 * @param format a color scheme name of <code>COLOR_SCHEMES</code>
	 * @return its label, or the name itself if it has none
	 */
	public static String getColorSchemeName(String format)
	{
		try {
			// A MissingResourceException from the lookup falls back to the raw name. For example,
			// a scheme with no "colorScheme."+name entry is shown as its own name.
			return MolPanel.getLabelResource(RESOURCES, "colorScheme."+format);
		} catch (MissingResourceException ex) {
			return format;
		}
	}
}
