/*
 * Merges brackets in the sketch. Enablement follows the editor's isBracketMergePossible and is
 * refreshed only on STATE change events. The popup provider offers this same instance while it is
 * enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MergeBracketsAction extends AbstractContextAction implements PopupActionProvider {

    public MergeBracketsAction() {}

	
	public MergeBracketsAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    
    @Override
	public void stateChanged(SketchChangeEvent sce) {
		// Other event types are ignored, so enablement keeps its last value until the next STATE
		// event.
		if (sce.getType() == SketchChangeEvent.STATE) {
        	setEnabled(getEditor().isBracketMergePossible());
        }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getPanel().doMergeBrackets();
	}

	/* PopupActionProvider implementation */
	public Action createLocalInstance(Context ctx) {
		// No per-context copy is made: the popup gets this instance or null when disabled.
		return isEnabled() ? this : null;
	}
	
}
