/*
 * Checks the Swing action helpers and user settings. It covers ToggleButtonAction and its group,
 * toolbar buttons built from an action, module class-name expansion, and UserSettings merging and
 * saving. The save test points the settings directory at a fresh temporary folder through a system
 * property. Two UserSettings instances then act as two programs sharing one file.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.*;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.util.Properties;

import org.junit.Test;

public class ActionFrameworkTest
{
	@Test
	public void toggleFlipsBeforeDoActionAndGroupsAreExclusive()
	{
		// The array holder lets the anonymous subclass record the state it sees inside doAction.
		final boolean[] seen = new boolean[1];
		ToggleButtonAction t = new ToggleButtonAction("t", "'T'Toggle") {
			protected void doAction(ActionEvent e)
			{
				seen[0] = isSelected();
			}
		};
		t.actionPerformed(new ActionEvent(this, 0, "t"));
		assertTrue(seen[0]);
		// The quoted prefix in the label is not part of the displayed text.
		assertEquals("Toggle", t.getText());

		ToggleButtonActionGroup g = new ToggleButtonActionGroup();
		ToggleButtonAction a = g.add(new ToggleButtonAction("a", "A"), "mono");
		ToggleButtonAction b = g.add(new ToggleButtonAction("b", "B"), Integer.valueOf(1));
		g.setValue("mono");
		// Clicking b selects it and deselects a, moving the group value from "mono" to 1.
		b.actionPerformed(new ActionEvent(this, 0, "b"));
		assertFalse(a.isSelected());
		assertEquals(Integer.valueOf(1), g.getValue());
		try {
			g.setValue("nosuch");
			fail();
		} catch (IllegalArgumentException ex) {
		}
	}

	@Test
	public void toolBarButtonTurnsToggleOnAndOff()
	{
		ToggleButtonAction t = new ToggleButtonAction("t", "Toggle");
		javax.swing.AbstractButton b = t.addTo(new javax.swing.JToolBar());
		b.doClick();
		assertTrue(t.isSelected());
		b.doClick();
		assertFalse(t.isSelected());
	}

	@Test
	public void moduleNamesAndSettingsKeys()
	{
		// A short name gets the package prefix, with modules inserted before the class name.
		assertEquals("beldetia.marvin.view.swing.modules.MViewFrame", MarvinModule.getClassName("view.swing.MViewFrame"));
		assertEquals("beldetia.marvin.modules.CreateImage", MarvinModule.getClassName("CreateImage"));
		assertNull(MarvinModule.load("common.swing.NoSuchModule", null));

		UserSettings us = new UserSettings();
		us.setViewColorScheme("mono");
		us.setViewImplicitH("all");
		Properties p = new Properties();
		p.put("viewcolorscheme", "cpk");
		// Keys are lower-cased, and an existing key keeps its value: viewcolorscheme stays cpk
		// while viewimplicith is added.
		us.addWithLCKeysTo(p);
		assertEquals("cpk", p.getProperty("viewcolorscheme"));
		assertEquals("all", p.getProperty("viewimplicith"));
	}

	@Test
	public void savingReportsKeysAnotherProgramChanged() throws Exception
	{
		java.io.File dir = java.nio.file.Files.createTempDirectory("settings").toFile();
		System.setProperty("beldetia.marvin.settingsDir", dir.getPath());
		UserSettings mine = new UserSettings();
		mine.setViewColorScheme("mono");
		mine.save("test");
		UserSettings other = new UserSettings();
		assertTrue(other.tryToLoad());
		assertEquals("mono", other.getViewColorScheme());
		other.setViewImplicitH("all");
		other.save("test");

		java.util.Vector changes = new java.util.Vector();
		Properties p = new Properties();
		// mine saved before other changed viewImplicitH, so it reports that key and returns true;
		// other wrote last and sees no change.
		assertTrue(mine.checkBeforeSave(p, changes));
		assertEquals("[viewImplicitH]", changes.toString());
		changes.clear();
		assertFalse(other.checkBeforeSave(new Properties(), changes));
		assertTrue(changes.isEmpty());
	}
}
