package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.Test;

/**
 * A molecule dropped on a viewer cell: an empty cell takes it; a full cell of a panel that
 * does not import keeps its molecule.
 */
public class ViewDnDTest
{
	private static void canvases(Component c, Vector v)
	{
		if (c instanceof ViewCanvas)
			v.addElement(c);
		else if (c instanceof JComponent)
			for (Component k : ((JComponent)c).getComponents())
				canvases(k, v);
	}

	private static void drop(ViewCanvas c, ViewPanel vp, String text)
	{
		new DnD(c, vp, "view.swing.ViewDnD").drop(new DropTargetDropEvent(
			c.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
			DnDConstants.ACTION_COPY) {
			public Transferable getTransferable()
			{
				return new StringSelection(text);
			}
		});
	}

	@Test
	public void dropFillsAnEmptyCell() throws Exception
	{
		ViewPanel vp = SpreadsheetTest.onEdt(new Callable<ViewPanel>() {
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
				drop((ViewCanvas)v.elementAt(1), vp, "CCO");
				drop((ViewCanvas)v.elementAt(0), vp, "CCCC");
				return vp;
			}
		});
		assertEquals(3, vp.getM(1).getAtomCount());
		assertEquals(2, vp.getM(0).getAtomCount());
	}
}
