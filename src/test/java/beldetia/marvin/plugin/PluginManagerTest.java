/*
 * Builds a bare ViewPanel holding a cleaned two-atom molecule, attaches the Tools menu and clicks
 * its entries as a user would. openViewer fills the tools field on the event thread; run clicks a
 * submenu item later on the event thread and answer polls from the test thread for the option
 * dialog, setting its value to close it. The tests check the group and item labels, the frame
 * window produced by one calculation, and the licence refusal message of another.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The viewer's Tools menu: calculations listed by group, run on the panel's molecule, shown in
 * their displays or refused by the licence check.
 */
public class PluginManagerTest
{
	/**
	 * Set by openViewer and read by run and the tests; each test calls openViewer, so each works
	 * on a freshly built menu.
	 */
	private JMenu tools;

	private void openViewer() throws Exception
	{
		// A fresh temporary settings directory for every viewer opened.
		System.setProperty("beldetia.marvin.settingsDir", Files.createTempDirectory("pm").toString());
		SwingUtilities.invokeAndWait(() -> {
			try {
				ViewPanel vp = new ViewPanel(null, 2, null);
				vp.setProperties(new Properties());
				// "CO" is cleaned in 2D so the molecule has coordinates before it goes into the
				// panel.
				Molecule m = MolImporter.importMol("CO");
				m.clean(2, null);
				vp.setM(0, m);
				tools = vp.addToolsMenu(null, null);
			} catch (Exception e) {
				// The Runnable cannot throw checked exceptions; wrapped this way, invokeAndWait
				// reports the failure as an InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
	}

	/** Clicks a Tools menu item, then OK in its parameter dialog. */
	private void run(int group, int item) throws Exception
	{
		// The group index picks the submenu of tools and the item index picks the entry inside it.
		JMenuItem it = ((JMenu)tools.getMenuComponent(group)).getItem(item);
		// The click opens a modal parameter dialog that would block invokeAndWait, so it is queued
		// instead.
		SwingUtilities.invokeLater(() -> it.doClick());
		answer(JOptionPane.OK_OPTION);
	}

	/** Waits for an option dialog and closes it with the answer; returns its message. */
	private static Object answer(int value) throws Exception
	{
		// Up to 600 rounds of 100 ms, about a minute; the sleep in the update part only runs after
		// a round that found no dialog.
		for (int n=0; n<600; n++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the content pane's first child to be the JOptionPane, the layout
					// JOptionPane gives its own dialogs.
					JOptionPane p = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					// Setting the value on the event thread makes a JOptionPane-made dialog close
					// with that answer.
					SwingUtilities.invokeAndWait(() -> p.setValue(value));
					return p.getMessage();
				}
		throw new AssertionError("no dialog");
	}

	/**
	 * Depth-first search for the first ViewPanel among c and its descendants, or null.
	 */
	private static ViewPanel find(Component c)
	{
		if (c instanceof ViewPanel)
			return (ViewPanel)c;
		for (Component k : c instanceof Container ? ((Container)c).getComponents() : new Component[0])
			if (find(k) != null)
				return find(k);
		return null;
	}

	@Test
	public void toolsMenuRunsMolecularDynamicsIntoItsFrameDisplay() throws Exception
	{
		openViewer();
		// Two groups, each a submenu.
		assertEquals(2, tools.getItemCount());
		assertEquals("Protonation", tools.getItem(0).getText());
		assertEquals("Conformation", tools.getItem(1).getText());
		assertEquals("Microspecies Distribution", ((JMenu)tools.getItem(0)).getItem(0).getText());
		assertEquals("Molecular Dynamics", ((JMenu)tools.getItem(1)).getItem(0).getText());
		// Group 1, item 0 is Conformation › Molecular Dynamics, started with OK in its parameter
		// dialog.
		run(1, 0);
		for (int n=0; n<600; n++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof CallbackIface && w.isShowing()) {
					ViewPanel frames = find(w);
					// 200 steps, a frame every 20
					assertTrue(frames.getMolCount() >= 10);
					assertEquals(3, frames.getM(5).getDim());
					// Frame 5 is 3D and holds 6 atoms: the two heavy atoms of "CO" plus their four
					// implicit hydrogens.
					assertEquals(6, frames.getM(5).getAtomCount());
					// Close alone: the animated frames are not selectable
					assertEquals(1, ((Container)((JDialog)w).getContentPane().getComponent(1)).getComponentCount());
					// Disposed so the display does not stay open for later tests.
					w.dispose();
					return;
				}
		fail("no display");
	}

	@Test
	public void microspeciesIsRefusedWithTheLicenceMessage() throws Exception
	{
		openViewer();
		// Group 0, item 0 is Microspecies Distribution; after its parameter dialog is answered,
		// the refusal comes as a second dialog whose message answer returns.
		run(0, 0);
		assertEquals("No valid licence for Protonation Plugin Group is installed.", answer(JOptionPane.OK_OPTION));
	}
}
