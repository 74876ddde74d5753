/*
 * Drops text and a file onto the canvases of a one-row, two-column viewer panel with import turned
 * off. The drops go through the DnD handler, using a drop event built by hand, and the test checks
 * which cells take the molecule. The file is read after the drop returns, so the test polls the
 * target cell's atom count.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.Test;

/**
 * A molecule dropped on a viewer cell: an empty cell takes it; a full cell of a panel that
 * does not import keeps its molecule; a dropped file is read into the cell.
 */
public class ViewDnDTest
{
	/**
	 * Collects ViewCanvas instances depth first in component order; the children of a canvas are
	 * not searched.
	 */
	private static void canvases(Component c, Vector v)
	{
		if (c instanceof ViewCanvas)
			v.addElement(c);
		else if (c instanceof JComponent)
			for (Component k : ((JComponent)c).getComponents())
				canvases(k, v);
	}

	/** Drops a text, or a file list if <code>file</code> is given. */
	private static void drop(ViewCanvas c, ViewPanel vp, String text, final File file)
	{
		// The overridden event needs no real drag. For text, isDataFlavorSupported answers false
		// to every flavor and the data is a StringSelection. For a file, only javaFileListFlavor
		// is offered, and the data is a one-element list.
		new DnD(c, vp, "view.swing.ViewDnD").drop(new DropTargetDropEvent(
			c.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
			DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor f)
			{
				return file != null && f.equals(DataFlavor.javaFileListFlavor);
			}

			public Transferable getTransferable()
			{
				return file == null ? new StringSelection(text) : new Transferable() {
					public DataFlavor[] getTransferDataFlavors()
					{
						return new DataFlavor[] {DataFlavor.javaFileListFlavor};
					}

					public boolean isDataFlavorSupported(DataFlavor f)
					{
						return true;
					}

					public Object getTransferData(DataFlavor f)
					{
						return Collections.singletonList(file);
					}
				};
			}
		});
	}

	@Test
	public void dropFillsAnEmptyCell() throws Exception
	{
		final ViewPanel vp = SpreadsheetTest.onEdt(new Callable<ViewPanel>() {
			public ViewPanel call() throws Exception
			{
				ViewPanel vp = new ViewPanel(null, 2, null);
				Properties p = new Properties();
				p.put("rows", "1");
				p.put("cols", "2");
				p.put("importEnabled", "false");
				vp.setProperties(p);
				vp.setM(0, MolImporter.importMol("CC"));
				Vector v = new Vector();
				canvases(vp, v);
				// "CCO" dropped on the empty cell 1 gives it 3 atoms, while "CCCC" dropped on cell
				// 0, which holds ethane, leaves it at 2 atoms because import is off.
				drop((ViewCanvas)v.elementAt(1), vp, "CCO", null);
				drop((ViewCanvas)v.elementAt(0), vp, "CCCC", null);
				return vp;
			}
		});
		assertEquals(3, vp.getM(1).getAtomCount());
		assertEquals(2, vp.getM(0).getAtomCount());

		// a file dropped from outside is read into the cells from the drop cell on
		final File f = File.createTempFile("drop", ".smi");
		f.deleteOnExit();
		Files.write(f.toPath(), "CCCCC\n".getBytes());
		SpreadsheetTest.onEdt(new Callable<Object>() {
			public Object call()
			{
				Vector v = new Vector();
				canvases(vp, v);
				drop((ViewCanvas)v.elementAt(1), vp, null, f);
				return null;
			}
		});
		// Polls up to 100 times, 50 ms apart, until cell 1 holds the 5 atoms of the pentane in the
		// dropped file.
		for (int k=0; k<100 && vp.getM(1).getAtomCount() != 5; k++)
			Thread.sleep(50);
		assertEquals(5, vp.getM(1).getAtomCount());
	}
}
