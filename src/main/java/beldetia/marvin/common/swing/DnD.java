package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

/**
 * Drag and drop of molecules to and from a component of a panel (a viewer cell). The work is
 * done by a module (e.g. "view.swing.ViewDnD") that gets the events; a file dropped from outside
 * is loaded into the panel from the cell it is dropped on.
 */
public class DnD implements DragSourceListener, DragGestureListener, DropTargetListener
{
	private final Component component;
	private final MolPanel molPanel;
	private final CallbackIface module;
	private final DragSource dragSource = DragSource.getDefaultDragSource();

	/**
	 * @param c the component, a {@link CallbackIface} that tells its cell ("getIndex")
	 * @param mp its panel
	 * @param moduleName the module doing the work
	 */
	public DnD(Component c, MolPanel mp, String moduleName)
	{
		component = c;
		molPanel = mp;
		module = (CallbackIface)MarvinModule.load(moduleName, mp);
		if (module == null)
			return;
		module.callback("init", this);
		dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY_OR_MOVE, this);
		new DropTarget(c, this);
	}

	public int getDebug()
	{
		return molPanel.getDebug();
	}

	public void log(String s)
	{
		if (getDebug() > 0)
			System.err.println("DnD: "+s);
	}

	public DragSource getDragSource()
	{
		return dragSource;
	}

	public Component getComponent()
	{
		return component;
	}

	public MolPanel getMolPanel()
	{
		return molPanel;
	}

	public void dragGestureRecognized(DragGestureEvent e)
	{
		module.callback("dragGestureRecognized", e);
	}

	public void dragDropEnd(DragSourceDropEvent e)
	{
		module.callback("dragDropEnd", e);
	}

	public void dragOver(DropTargetDragEvent e)
	{
		module.callback("dragOver", e);
	}

	public void dragEnter(DropTargetDragEvent e)
	{
		module.callback("dragOver", e);
	}

	public void drop(DropTargetDropEvent e)
	{
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			module.callback("drop", e);
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List files = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			int cell = ((Integer)((CallbackIface)component).callback("getIndex", null)).intValue();
			// the first file: its records fill the cells from the drop cell on
			molPanel.startLoader(((File)files.get(0)).getPath(), null, cell, false);
			e.dropComplete(true);
		} catch (Exception ex) {
			molPanel.getErrorDisplay().error("Cannot drop", ex);
			e.dropComplete(false);
		}
	}

	public void dragEnter(DragSourceDragEvent e)
	{
	}

	public void dragOver(DragSourceDragEvent e)
	{
	}

	public void dropActionChanged(DragSourceDragEvent e)
	{
	}

	public void dragExit(DragSourceEvent e)
	{
	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}

	public void dragExit(DropTargetEvent e)
	{
	}
}
