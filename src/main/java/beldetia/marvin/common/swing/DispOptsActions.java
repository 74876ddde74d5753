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

import javax.swing.JMenu;

/**
 * The display option actions of a panel: implicit H levels, rendering styles, quality,
 * color schemes, navigation modes and the on/off display options.
 */
public class DispOptsActions implements DispOptConsts
{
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
		for (int i=0; i<IMPLICITH_LEVELS.length; i++) {
			final int mode = i;
			implicitHActions.add(new ToggleButtonAction("implicitH."+IMPLICITH_LEVELS[i],
				RESOURCES.getString("implicitH."+IMPLICITH_LEVELS[i])) {
				protected void doAction(ActionEvent e)
				{
					molPanel.doSetImplicitH(mode);
				}
			}, IMPLICITH_LEVELS[i]);
		}
		for (int i=0; i<RENDERING_STYLES.length; i++) {
			final int mode = i;
			renderingActions.add(new ToggleButtonAction("rendering."+RENDERING_STYLES[i],
				RESOURCES.getString("rendering."+RENDERING_STYLES[i])) {
				protected void doAction(ActionEvent e)
				{
					molPanel.doSetRendering(mode);
				}
			}, RENDERING_STYLES[i]);
		}
		for (int i=0; i<2; i++) {
			final int mode = i;
			dispQualityActions.add(new ToggleButtonAction("dispQuality."+i,
				RESOURCES.getString("dispQuality."+i)) {
				protected void doAction(ActionEvent e)
				{
					molPanel.doSetDispQuality(mode);
				}
			}, Integer.valueOf(i));
		}
		for (int i=0; i<COLOR_SCHEMES.length; i++) {
			final int mode = i;
			colorSchemeActions.add(new ToggleButtonAction("colorScheme."+COLOR_SCHEMES[i],
				RESOURCES.getString("colorScheme."+COLOR_SCHEMES[i])) {
				protected void doAction(ActionEvent e)
				{
					molPanel.doSetColorScheme(mode);
				}
			}, COLOR_SCHEMES[i]);
		}
		if (navmodeMap != null)
			for (int k=0; k<navmodeMap.length; k++) {
				final String mode = MM_MODES[navmodeMap[k]];
				String label = navmodeMap[k] == 0 && navmodeNoneLabel != null ?
					navmodeNoneLabel : RESOURCES.getString("navmode."+mode);
				navmodeActions.add(new ToggleButtonAction("navmode."+mode, label) {
					protected void doAction(ActionEvent e)
					{
						molPanel.doSetNavmode(mode);
					}
				}, mode);
			}
		explicitHAction = new ToggleButtonAction("explicitH", RESOURCES.getString("explicitH")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetExplicitH(isSelected());
			}
		};
		atomSymbolsVisibleAction = new ToggleButtonAction("atomSymbolsVisible", RESOURCES.getString("atomSymbolsVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetAtomSymbolsVisible(isSelected());
			}
		};
		grinvVisibleAction = new ToggleButtonAction("grinvVisible", RESOURCES.getString("grinvVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetGrinvVisible(isSelected());
			}
		};
		atomNumbersVisibleAction = new ToggleButtonAction("atomNumbersVisible", RESOURCES.getString("atomNumbersVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetAtomNumbersVisible(isSelected());
			}
		};
		atomMappingVisibleAction = new ToggleButtonAction("atomMappingVisible", RESOURCES.getString("atomMappingVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetAtomMappingVisible(isSelected());
			}
		};
		bondLengthVisibleAction = new ToggleButtonAction("bondLengthVisible", RESOURCES.getString("bondLengthVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetBondLengthVisible(isSelected());
			}
		};
		absLabelVisibleAction = new ToggleButtonAction("absLabelVisible", RESOURCES.getString("absLabelVisible")) {
			protected void doAction(ActionEvent e)
			{
				molPanel.doSetAbsLabelVisible(isSelected());
			}
		};
		lonePairsVisibleAction = new LonePairsVisibleAction(RESOURCES, mp);
		setColoringEnabledAction = new SetColoringEnabledAction(RESOURCES, mp);
		ezVisibleAction = new EzVisibleAction(RESOURCES, mp);
		rgroupsVisibleAction = new RgroupsVisibleAction(RESOURCES, mp);
	}

	/**
	 * Sets the selection states from the display option bits.
	 */
	public void setDispOpts(int d)
	{
		implicitHActions.setSelectedIndex(d & 3);
		renderingActions.setSelectedIndex((d & 0xe0000) >> 17);
		dispQualityActions.setSelectedIndex((d & 0x800000) >> 23);
		colorSchemeActions.setSelectedIndex((d & 0xc0) >> 6);
		try {
			navmodeActions.setValue(MM_MODES[(d & 0x38) >> 3]);
		} catch (IllegalArgumentException ex) {
			navmodeActions.setSelectedIndex(-1);
		}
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
		int flags = popup ? 44 : 0;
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
			return MolPanel.getLabelResource(RESOURCES, "colorScheme."+format);
		} catch (MissingResourceException ex) {
			return format;
		}
	}
}
