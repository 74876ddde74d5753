package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Updatable list of atom {@link EnhancedStereoAction}s.
 */
public class AtomEnhancedStereoListAction
		extends AbstractDynamicAction
		implements PopupActionProvider {

	/**
	 * The bundle's base name is this class's fully qualified name. The field initializer runs
	 * before either constructor body, so a missing bundle fails construction.
	 */
	private ResourceBundle bundle
			= ResourceBundle.getBundle(((listActionClass == null) ? (listActionClass = loadClass("beldetia.marvin.sketch.swing.actions.atom.AtomEnhancedStereoListAction")) : listActionClass).getName());
    public static final int MAX_STEREO_ITEMS = 16;

	/**
	 * Filled on first use by loadClass and shared by all instances.
	 */
	static Class listActionClass;

	/**
	 * Constructs an atom enhanced stereo list action without a parent {@link SketchPanel}.
	 */
    public AtomEnhancedStereoListAction()
			throws Throwable
	{}

	/**
	 * Constructs an atom enhanced stereo list action with a parent {@link SketchPanel}.
	 */
    public AtomEnhancedStereoListAction(SketchPanel panel)
			throws Throwable
	{
        super(panel);
    }

    protected Action[] createActions(Object selection) {
        List list = new ArrayList();

		String none = bundle.getString("none.name");
		String abs = bundle.getString("absolute.name");
		String and = bundle.getString("and.name");
		String or = bundle.getString("or.name");

        // Entry order is none, OR1..OR16, absolute, AND1..AND16, which gives 34 entries.
        list.add(createAction(none, 0));

        // the group number is stored above the lower 16 bits of the id
        for (int i=1; i<=MAX_STEREO_ITEMS; ++i) {
            // For example, OR group 3 gives 2 | (3 << 16) = 196610. The type stays in the low bits
            // and the group number sits above them.
            list.add(createAction(or+i, 2 | (i << 16)));
        }

        list.add(createAction(abs, 1));

        for (int i=1; i<=MAX_STEREO_ITEMS; ++i) {
            list.add(createAction(and+i, 3 | (i << 16)));
        }

        // The list is bound to the current atom before it is returned.
        return updateActions((Action[])list.toArray(new Action[list.size()]), selection);
    }

    private EnhancedStereoAction createAction(String name, int id) {
        return new EnhancedStereoAction(getPanel(), name, id);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or
	 * <CODE>null</CODE>.
	 */
    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        update(actions, selection);
        return actions;
    }

    /**
     * No element is null-checked, so every slot must be an EnhancedStereoAction, as createActions
     * builds it.
     */
    private void update(Action[] actions, Object selection) {
        MolAtom atom = (MolAtom)selection;
        for (int i=0; i<actions.length; i++)
            ((EnhancedStereoAction)actions[i]).setAtom(atom);
    }

	/**
	 * Returns itself, if an atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env) {
	    MolAtom atom = lookupAtom(env);
		return (atom != null) ? createLocalInstance(atom) : null;
	}
	
	static Class loadClass(String className) throws Throwable {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// initCause returns Throwable, which is why the callers declare throws Throwable.
			throw new NoClassDefFoundError().initCause(e);
		}
	}
}
