/*
 * Writes an SD file and a malformed molfile to a temporary directory, then drives viewer frames on
 * the event thread as a user would. It checks how records fill cells and pages, the display
 * actions, hydrogen addition, rendered colours, clipboard SMILES, error dialogs and the source
 * window. Records and dialogs can appear after openFiles returns, so the tests poll with waitFor
 * or takeDialog. Every Swing call goes through onEdt.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.modules.EditMolfileFrame;
import beldetia.struc.Molecule;
import beldetia.marvin.view.swing.modules.MViewFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer window and panel, driven as a user does, under a display (Xvfb).
 */
public class ViewPanelTest
{
	/**
	 * Temporary directory for the test files and the settings, set once by setUp and shared by
	 * every test.
	 */
	private static File dir;

	/** Methanol, formaldehyde (with a charged O) and ethylene, as an SD file. */
	private static final String SDF = rec("methanol", "C", "O", 1, "") + rec("formaldehyde", "C", "O", 2, "")
		+ rec("ethylene", "C", "C", 2, "");

	/**
	 * Builds one SD record: a name line, a program line, an empty line and a V2000 counts line for
	 * 2 atoms and 1 bond. Two atom lines follow, 1.3 apart on x, then a bond of the given order
	 * between atoms 1 and 2, optional extra lines, M  END and the $$$$ separator.
	 */
	private static String rec(String name, String a1, String a2, int order, String extra)
	{
		return name+"\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
			+"    0.0000    0.0000    0.0000 "+a1+"   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+"    1.3000    0.0000    0.0000 "+a2+"   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+"  1  2  "+order+"  0\n"+extra+"M  END\n$$$$\n";
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		dir = File.createTempFile("viewer", "");
		dir.delete();
		dir.mkdirs();
		System.setProperty("beldetia.marvin.settingsDir", new File(dir, "settings").getPath());
		FileWriter w = new FileWriter(new File(dir, "three.sdf"));
		w.write(SDF);
		w.close();
		w = new FileWriter(new File(dir, "bad.mol"));
		w.write("not a molecule\n\n\n  x  y  z\nM  END\n");
		w.close();
	}

	/**
	 * Runs the callable on the event thread. get rethrows its exception or assertion error,
	 * wrapped in an ExecutionException, so failures reach the test thread.
	 */
	private static <T> T onEdt(Callable<T> c) throws Exception
	{
		FutureTask<T> t = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(t);
		return t.get();
	}

	/**
	 * Only starts the opening of the files; the returned frame may not hold the records yet.
	 */
	private static MViewFrame open(final Properties p, final String... files) throws Exception
	{
		MViewFrame f = onEdt(new Callable<MViewFrame>() {
			public MViewFrame call()
			{
				MViewFrame f = new MViewFrame();
				f.newPanel(p, null);
				f.getViewPanel().openFiles(files);
				return f;
			}
		});
		return f;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts once more so that a
	 * timeout fails the test.
	 */
	private static void waitFor(Callable<Boolean> c) throws Exception
	{
		for (int i=0; i<200 && !onEdt(c).booleanValue(); i++)
			Thread.sleep(50);
		assertTrue(onEdt(c).booleanValue());
	}

	/** The visible modal dialog's message, closing it; null if none appears. */
	private static String takeDialog() throws Exception
	{
		for (int i=0; i<200; i++) {
			String s = onEdt(new Callable<String>() {
				public String call()
				{
					// Disposes the first visible JDialog it finds, so the next call sees the next
					// dialog rather than the same one.
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isVisible()) {
							String t = text((JDialog)w);
							w.dispose();
							return t;
						}
					return null;
				}
			});
			if (s != null)
				return s;
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Gathers, depth first, the message of each JOptionPane and the text of each JLabel; contains
	 * checks then look for the file name anywhere in the result.
	 */
	private static String text(Container c)
	{
		StringBuilder b = new StringBuilder();
		for (Component k : c.getComponents()) {
			if (k instanceof JOptionPane)
				b.append(((JOptionPane)k).getMessage());
			else if (k instanceof JLabel)
				b.append(((JLabel)k).getText());
			if (k instanceof Container)
				b.append(text((Container)k));
		}
		return b.toString();
	}

	@Test
	public void recordsFillCellsPagesAndToolsWork() throws Exception
	{
		// One row by one column puts one record on each page, so the three records fill pages 0 to
		// 2.
		Properties p = new Properties();
		p.put("rows", "1");
		p.put("cols", "1");
		p.put("grinvVisible", "on");
		final MViewFrame f = open(p, new File(dir, "three.sdf").getPath());
		final ViewPanel vp = f.getViewPanel();
		waitFor(new Callable<Boolean>() {
			public Boolean call()
			{
				return vp.getMolCount() == 3;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() throws Exception
			{
				// the grinvVisible parameter "on" is true, like every other flag
				assertTrue(vp.isGrinvVisible());
				assertEquals(3, vp.getPagesActions().getPageCount());
				vp.doNextPage();
				assertEquals(1, vp.getPagesActions().getPage());
				vp.doLastPage();
				assertEquals(2, vp.getPagesActions().getPage());
				assertEquals("ethylene", vp.getM(2).getName());

				// implicit H level from the menu action: bits, menu state and user setting
				DispOptsActions da = vp.getCommonActions().getDispOptsActions();
				// The implicit-H level is kept in the low two bits of the display options; "all"
				// sets both bits, which is why the test masks with 3.
				da.getImplicitHActions().getAction(3).actionPerformed(new ActionEvent(this, 0, "x"));
				assertEquals("all", vp.getImplicitH());
				assertEquals(3, vp.getDispopts() & 3);
				assertEquals("all", vp.getUserSettings().getViewImplicitH());
				// a toggle reads its new state: lone pairs on
				da.getLonePairsVisibleAction().actionPerformed(new ActionEvent(this, 0, "x"));
				assertTrue(vp.areLonePairsVisible());

				// hydrogenize adds the 4 H of methanol's C and O, dehydrogenize removes them
				vp.setSelectedIndex(0);
				vp.doHydrogenize(true);
				assertEquals(6, vp.getM(0).getAtomCount());
				vp.doHydrogenize(false);
				assertEquals(2, vp.getM(0).getAtomCount());

				// the image shows the red O in the CPK scheme, none in monochrome
				assertTrue(redPixels(vp.createImage(200)) > 0);
				vp.setColorScheme("mono");
				assertEquals(0, redPixels(vp.createImage(200)));
				f.close();
				return null;
			}
		});
	}

	/**
	 * Counts strongly red pixels: red above 200 with green and blue below 80, taken from the
	 * packed RGB int by shifting 16 and 8 bits.
	 */
	private static int redPixels(BufferedImage img)
	{
		int n = 0;
		for (int y=0; y<img.getHeight(); y++)
			for (int x=0; x<img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
				if (r > 200 && g < 80 && b < 80)
					n++;
			}
		return n;
	}

	@Test
	public void gridGrowsWithEachFileAndCopySmilesCopiesTheSelectedCell() throws Exception
	{
		String sdf = new File(dir, "three.sdf").getPath();
		// The same file opened twice gives 6 records.
		final MViewFrame f = open(new Properties(), sdf, sdf);
		final ViewPanel vp = f.getViewPanel();
		waitFor(new Callable<Boolean>() {
			public Boolean call()
			{
				return vp.getMolCount() == 6;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() throws Exception
			{
				// no grid size given: 3 columns after the first file, a second row for the second
				assertEquals(3, vp.getVisibleCols());
				assertEquals(2, vp.getVisibleRows());
				// Index 1 is the first copy of formaldehyde, so its SMILES is "C=O"; surrounding
				// whitespace is trimmed before the comparison.
				vp.setSelectedIndex(1);
				vp.doCopySMILES();
				assertEquals("C=O", vp.getMClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor).toString().trim());
				f.close();
				return null;
			}
		});
	}

	@Test
	public void missingAndMalformedFilesAreReported() throws Exception
	{
		// takeDialog also closes this dialog, so the later check sees only the dialog for bad.mol.
		MViewFrame f = open(new Properties(), new File(dir, "missing.mol").getPath());
		String msg = takeDialog();
		assertNotNull(msg);
		assertTrue(msg, msg.contains("missing.mol"));
		final ViewPanel vp = f.getViewPanel();
		onEdt(new Callable<Object>() {
			public Object call()
			{
				vp.openFiles(new String[] {new File(dir, "bad.mol").getPath()});
				return null;
			}
		});
		msg = takeDialog();
		assertNotNull(msg);
		assertTrue(msg, msg.contains("bad.mol"));
		assertEquals(0, vp.getMolCount());
		f.close();
	}

	@Test
	public void sourceOfAMoleculeReadFromPdbIsAMolfile() throws Exception
	{
		final MViewFrame f = open(new Properties());
		final Molecule m = MolImporter.importMol("HETATM    1  C   MOH A   1       0.000   0.000   0.000  1.00  0.00           C\n"
			+"HETATM    2  O   MOH A   1       1.430   0.000   0.000  1.00  0.00           O\nCONECT    1    2\nEND\n", "pdb");
		SwingUtilities.invokeLater(() -> {
			f.getViewPanel().setM(0, m);
			f.getViewPanel().doSource(); // PDB is read, not written: the source window falls back to the molfile
		});
		// Polls up to 100 times; the sleep sits in the loop's update clause, so it runs after each
		// pass.
		for (int i=0; i<100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof EditMolfileFrame && w.isShowing()) {
					assertTrue(((JTextArea)find(w, JTextArea.class)).getText().contains("V2000"));
					w.dispose();
					f.close();
					return;
				}
		// If no source window appeared, the test fails with the message of any dialog shown
		// instead, or with null.
		fail(takeDialog());
	}

	private static Component find(Component c, Class k)
	{
		if (k.isInstance(c))
			return c;
		for (Component d : c instanceof Container ? ((Container)c).getComponents() : new Component[0])
			if (find(d, k) != null)
				return find(d, k);
		return null;
	}
}
