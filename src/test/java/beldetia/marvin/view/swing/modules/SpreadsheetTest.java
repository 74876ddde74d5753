/*
 * Checks the spreadsheet layout: the table over a 30-record grid reads records in view while an
 * out-of-view row's reading is dropped. It also checks how the text cell renderer formats labels
 * and shows selection, and what the progress monitor does on an empty range. The onEdt and grid
 * helpers here are also used by the print and drop tests.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/**
 * The table layout: a row per record and a column per data field, records read in the
 * background while their rows are in view.
 */
public class SpreadsheetTest
{
	/**
	 * Runs the callable on the event thread and rethrows any failure through FutureTask.get.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception
	{
		FutureTask<T> t = new FutureTask<T>(c);
		EventQueue.invokeAndWait(t);
		return t.get();
	}

	/** A molecule grid (MolsView) of n rings with ID and NAME fields. */
	static ViewPanel grid(int n) throws Exception
	{
		Molecule[] mols = new Molecule[n];
		for (int i=0; i<n; i++) {
			// Ring size cycles with i%4, so ID 1 is cyclopropane and ID 4 is cyclohexane. ID
			// counts from 1, and NAME is "compound " followed by that ID.
			mols[i] = MolImporter.importMol("C1CC"+"C".repeat(i%4)+"1");
			mols[i].clean(2, null);
			mols[i].setProperty("ID", String.valueOf(i+1));
			mols[i].setProperty("NAME", "compound "+(i+1));
		}
		MolsView mv = new MolsView();
		mv.callback("setMols", mols);
		mv.callback("setCols", Integer.valueOf(3));
		return (ViewPanel)mv.callback("createViewPanel", null);
	}

	@Test
	public void tableShowsVisibleRecordsReadInTheBackground() throws Exception
	{
		final ResizableTable[] t = new ResizableTable[1];
		final MDocStorage st = onEdt(new Callable<MDocStorage>() {
			public MDocStorage call() throws Exception
			{
				ViewPanel vp = grid(30);
				t[0] = new ResizableTable(vp, new JProgressBar());
				JFrame f = new JFrame();
				f.add(new JScrollPane(t[0]));
				f.setSize(500, 400);
				f.setVisible(true);
				return vp.getViewHandler().getStorage();
			}
		});
		// The row count is known at once, before any record has been read.
		assertEquals(30, t[0].getRowCount());
		Object[] v = null;
		// Polls up to 100 times, 50 ms apart, until the NAME column exists and row 1 (ID 2) has a
		// value, which should be "compound 2".
		for (int k=0; k<100 && (v == null || v[1] == null); k++) {
			Thread.sleep(50);
			v = onEdt(new Callable<Object[]>() {
				public Object[] call()
				{
					t[0].getValueAt(25, 0); // out of view: its reading is canceled
					return t[0].getColumnCount() < 3 ? null : new Object[] {t[0].getColumnName(2),
						t[0].getValueAt(1, 2), Integer.valueOf(t[0].getBottomRow())};
				}
			});
		}
		assertEquals("NAME", v[0]);
		assertEquals("compound 2", v[1]);
		assertTrue((Integer)v[2] < 5);
		// The wait lets background reading settle: row 1 is in view and gets stored, while row 25
		// is out of view and does not.
		Thread.sleep(300);
		assertTrue(st.isStored(1));
		assertFalse(st.isStored(25));
	}

	@Test
	public void textCellShowsLabelsBold() throws Exception
	{
		TextCellRenderer r = new TextCellRenderer(0);
		// The renderer is expected to turn "pKa=4.2" into "pKa = 4.2" with the name in bold; i+5
		// falls past the name, so it is not bold.
		r.getTableCellRendererComponent(new JTable(), "pKa=4.2\nacid", false, false, 0, 0);
		StyledDocument d = r.getStyledDocument();
		String text = d.getText(0, d.getLength());
		assertTrue(text, text.contains("pKa = 4.2"));
		int i = text.indexOf("pKa");
		assertTrue(StyleConstants.isBold(d.getCharacterElement(i).getAttributes()));
		assertFalse(StyleConstants.isBold(d.getCharacterElement(i+5).getAttributes()));
	}

	@Test
	public void textCellKeepsAngleBracketsAndShowsSelection() throws Exception
	{
		TextCellRenderer r = new TextCellRenderer(0);
		JTable t = new JTable();
		r.getTableCellRendererComponent(t, "IC50=<5 nM", true, false, 0, 0);
		StyledDocument d = r.getStyledDocument();
		assertTrue(d.getText(0, d.getLength()).contains("IC50 = <5 nM"));
		assertEquals(t.getSelectionBackground(), r.getBackground());
	}

	@Test
	public void progressOfAnEmptyRangeIsComplete()
	{
		JProgressBar bar = new JProgressBar();
		// The stub fixes the view to rows 0 to 5. initProgressMonitor is given 4 and 4, which the
		// test treats as an empty range, and repeated progress calls are expected to report
		// completion and leave the bar's text unpainted.
		SpreadsheetProgressMonitor m = new SpreadsheetProgressMonitor(bar, 3) {
			public int getTopRow()
			{
				return 0;
			}

			public int getBottomRow()
			{
				return 5;
			}
		};
		m.initProgressMonitor("", 4, 4);
		assertTrue(m.setProgressValue(4));
		assertTrue(m.setProgressValue(4));
		assertFalse(bar.isStringPainted());
	}
}
