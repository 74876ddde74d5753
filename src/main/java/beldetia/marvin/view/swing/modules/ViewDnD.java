/*
 * Connects drag-and-drop events from a DnD helper to a molecule view canvas, which can act as both
 * drag source and drop target. On a drag gesture it wraps the document's main molecule in a
 * MolSelection, remembers the canvas transform and starts a copy drag. While the drag is over its
 * own canvas, the pointer is replayed as mouse drags so the molecule follows it. On drop it either
 * reuses the dragged molecule or imports one from the transferable, and when the drag ends it
 * restores the saved transform unless the drop was local or a move. "init" must come first, since
 * every other command reads theDnD.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class ViewDnD implements CallbackIface
{
	private DnD theDnD;

	/**
	 * Canvas transform captured when the drag starts and given back to the canvas in dragDropEnd.
	 */
	private CTransform3D savedTransform=null;
	private Molecule dragMol=null;

	/**
	 * dragger holds theDnD only while this instance is the drag source, and dropper holds it once
	 * this instance receives the drop, so comparing either with theDnD tells whether a transfer
	 * stayed inside one canvas.
	 */
	private DnD dragger=null,dropper=null;	

    /** MolPanel callback for commands:
	"init", params: theDnD
	"dragGestureRecognized", params: dragGestureEvent
	"dragOver", params: dropTargetDragEvent
	"dragDropEnd", params: dragSourceDropEvent
	"drop", params: dropTargetDropEvent
      */

	public Object callback(String command, Object param) {

	if (command.equals("init")) {
		theDnD=(DnD)param;
	} else if (command.equals("dragGestureRecognized")) {	    
		DragGestureEvent dragGestureEvent=(DragGestureEvent)param;
	    ViewCanvas vc = getViewCanvas();
	    MDocument doc = vc.getDocument();
	    if (doc == null) return null;
	    dragMol=(Molecule)doc.getMainMoleculeGraph();
	    if (dragMol == null) return null;
	    MolSelection sel=new MolSelection(dragMol);
	    sel.callback("init",new Object[] {dragMol,new Integer(theDnD.getDebug()),
			  getViewPanel(),vc.getPainter()});
	    int i=dragMol.getNodeCount();
	    // Cleared before each gesture so no earlier drag leaks in; a drag starts only for a
	    // molecule with at least one node when the canvas answers "canbeDnDdrag" with a non-null
	    // value.
	    dropper=dragger=null;
	    if(i>0&&vc.callback("canbeDnDdrag",null)!=null) {
			savedTransform=(CTransform3D)vc.callback("getSavedTransform",null);
			theDnD.log("GESTURE RECOGNIZED, "+i+" atoms selected");
			dragger=theDnD;
			theDnD.getDragSource().startDrag(
				dragGestureEvent,DragSource.DefaultCopyDrop,sel,theDnD);
	    }
	} else if (command.equals("dragOver")) {
		
		DropTargetDragEvent dtde=(DropTargetDragEvent)param;
		ViewCanvas vc=getViewCanvas();

		// While dragging inside the own canvas, the molecule follows the mouse
		if (theDnD==dragger) {
			Point p=dtde.getLocation();
			// A synthetic drag event at the drop location lets the canvas's own mouse handling
			// move the molecule.
			vc.mouseDragged(new MouseEvent(
				vc,MouseEvent.MOUSE_DRAGGED,0L,0,p.x,p.y,0,false));
				vc.repaint();
		} 
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	} else if (command.equals("dragDropEnd")) {
			DragSourceDropEvent dsde=(DragSourceDropEvent)param;
			ViewCanvas vc=getViewCanvas();
		getIndex();
			if(dsde.getDropSuccess()) {
			// A local drop means the molecule already sits where it was dragged, so the current
			// transform is kept.
			if (dropper == theDnD) {
				theDnD.log("SUCCESS (local transfer)");
		    } else if (dsde.getDropAction()==DnDConstants.ACTION_MOVE) {
				theDnD.log("SUCCESS (move)");
		    } else {	    	
				// A copy to another target leaves this view unchanged, so the view from before the
				// drag comes back.
				vc.callback("setTransform",savedTransform);	
		    }			
	    } else {
			theDnD.log("REJECTED "+dropper+" "+theDnD);			
			// A rejected drop on this same canvas keeps its current view; otherwise the saved one
			// is restored.
			if(dropper!=theDnD) {
		    	vc.callback("setTransform",savedTransform);		    	
			}
			
	    }
	    // Reset so the next gesture or drop starts with no source or target recorded.
	    dropper=dragger=null;

	} else if (command.equals("drop")) {
    
		DropTargetDropEvent dtde=(DropTargetDropEvent)param;
		ViewCanvas vc=getViewCanvas();    
		ViewPanel vp=getViewPanel();
		int i=getIndex();
		dropper=theDnD;
	    
			DropTargetContext tc=dtde.getDropTargetContext();
	    Transferable transferable=dtde.getTransferable();
			
			dtde.acceptDrop(dtde.getSourceActions());
				
	    Molecule mol=null;
	    // Only a drop from elsewhere can replace the current molecule; a local drag always reuses
	    // dragMol.
	    if (theDnD!=dragger) {
		MDocument doc=vp.getDocument(i);
		
			mol=(doc!=null)?doc.getPrimaryMolecule():null;
		if (mol!=null) {
		    // An empty molecule counts as none, so the import goes ahead without asking.
		    if (mol.isEmpty()) {
			    mol=null;
			} else {
			    // With import disabled k stays -1, which is not YES_OPTION, so the existing
			    // molecule is kept and the drop ends as failed.
			    int k=-1;
			    if(vp.isImportEnabled()) {
				    k=JOptionPane.showConfirmDialog(
					vp,"Replace molecule?","Replace?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				}
			    if (k==JOptionPane.YES_OPTION) {
				mol=null;
				}
			}
		}
	    
	    }
	    if (mol==null) { 		
				mol=(theDnD==dragger)?dragMol:MolSelection.moleculeFromTransferable(
					transferable,theDnD.getDebug(),vp);				
		if (mol!=null) {
		    dtde.getLocation();
		    if (theDnD!=dragger) {
		           // An imported molecule gets a valence check, is loaded at the canvas's index,
		           // and the panel's file is cleared.
		           mol.valenceCheck();		
				   vp.molLoaded(new Molecule[]{mol},i);
			vp.setFile(null);
		    }
		    vc.repaint();
				tc.dropComplete(true);				
		    // Returns early so the failure step below runs only on failure.
		    return null;
		} else {		    
		    JOptionPane.showMessageDialog(vp,"Cannot import molecule from this object.","Cannot drop",
						  JOptionPane.ERROR_MESSAGE);
		}		 
	     }
	    
			// the drop was accepted above, so it ends here (rejectDrop would throw now)
			tc.dropComplete(false);
	}
		
	return null;
    }

	private ViewCanvas getViewCanvas() {
		return (ViewCanvas)theDnD.getComponent();
    }

	private ViewPanel getViewPanel() {
		return (ViewPanel)theDnD.getMolPanel();
    }

    private int getIndex() {
		return ((Integer)getViewCanvas().callback("getIndex",null)).intValue();
    }
}
