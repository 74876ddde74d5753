/*
 * Ungroups groups based on the whole selection document instead of one group. It is enabled either
 * when the selection is empty and the editor has any ungroupable group, or when the editor finds
 * an ungroupable group among the atoms of the selection's main molecule graph. Running it asks the
 * editor for an SgroupPO matching that graph; if none matches, the selection's nodes are selected
 * and doUngroupSgroup is called with null. collectAtoms and selectDocument both walk the main
 * graph's node list.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public UngroupSGroupAction() {}

	
	public UngroupSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object object) {
        MSelectionDocument selectionDocument = (MSelectionDocument)object;
        // The editor maps the selected graph to a group wrapper; a non-null result is ungrouped
        // directly.
        SgroupPO sgroupPO = getEditor().getSgroupPO(selectionDocument.getMainMoleculeGraph());
        if (sgroupPO != null)
            getPanel().doUngroupSgroup(sgroupPO);
        else {
            
            // Selects the document 
            if (!selectionDocument.isEmpty())
                selectDocument(selectionDocument.getMainMoleculeGraph());
            
            getPanel().doUngroupSgroup(null);
        }
    }

    @Override
    protected Object getSelection() {
        return getSelectionDocument();
    }

    @Override
    protected boolean isEnabledFor(Object document) {
        return isEnabled((MSelectionDocument)document);
    }

    private boolean isEnabled(MSelectionDocument document) {
        // Example: an empty document passes if the editor has any ungroupable group; a document
        // with atoms A and B passes only if hasUngroupableGroup({A, B}) is true. An empty document
        // failing the first test still reaches the second with an empty set.
        return document != null && ((document.isEmpty() && getEditor().hasUngroupableGroup()) || (getEditor().hasUngroupableGroup(collectAtoms(document.getMainMoleculeGraph()))));
    }

    public Action createLocalInstance(Context ctx) {
        // The context's selection document is turned into a local instance and then passed to
        // filterAction.
        return filterAction(createLocalInstance(lookupSelectionDocument(ctx)));
    }

    /**
     * Selects all objects in the given document
     */
    private void selectDocument(MoleculeGraph document) {
        // Each node is selected individually into the editor's selection molecule through
        // MolEditor.selectNode.
        for (int i = 0; i < document.getNodeCount(); i++)
                    MolEditor.selectNode(document.getNode(i), getSelectionMolecule());
    }

    private Set collectAtoms(MoleculeGraph mol) {
        // A raw HashSet of the graph's nodes: repeated nodes collapse and order is not kept.
        Set nodes = new HashSet();
        for (int i = 0; i < mol.getNodeCount(); i++)
            nodes.add(mol.getNode(i));
        return nodes;
    }
    
}
