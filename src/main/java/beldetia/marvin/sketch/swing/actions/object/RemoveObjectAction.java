/*
 * Removes a selected drawing object from the canvas. The selected MObject drives enablement, any
 * MObject enables it, and running it calls the canvas's removeObject. Popup entries come from an
 * MObject looked up in the context by a Class that is loaded by name once and cached statically.
 * An internally selectable object is traded for its container, so removal targets the enclosing
 * object.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements
		PopupActionProvider {

	public RemoveObjectAction() {
	}

	public RemoveObjectAction(SketchPanel panel) {
		super(panel);
		stateChanged();
	}

	@Override
	protected void actionPerformed(Object object) {
		getCanvas().removeObject((MObject) object);
	}

	@Override
	protected Object getSelection() {
		return getSelectedMObject();
	}

	@Override
	protected boolean isEnabledFor(Object object) {
		return object instanceof MObject;
	}

	public Action createLocalInstance(Context ctx) {
		// The first call loads the MObject Class by name and stores it in mObjectClass; later
		// calls reuse it.
		MObject mobj = (MObject) ctx
				.lookup(mObjectClass == null ? (mObjectClass = loadClass("beldetia.struc.MObject"))
						: mObjectClass);
		// Internally selectable objects are replaced by their container before the instance is
		// built.
		if (mobj != null && mobj.isInternalSelectable())
			mobj = getEditor().getContainerMObject(mobj);
		// No object, or a null container, gives null.
		return mobj != null ? createLocalInstance(mobj) : null;
	}

	/**
	 * Static cache for the lookup key, shared by all instances of this class.
	 */
	static Class mObjectClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError carrying the
			// original exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
