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
 * Updatable list of atom {@link MapAction}s.
 */
public class AtomMapListAction          
        extends AbstractDynamicAction 
        implements PopupActionProvider {

    /**
     * Map numbers 1..99 are labelled M1..M99. Together with "none" (0), the list holds 100
     * entries.
     */
    private static final int MAX_MAP_INDEX = 99;
	private ResourceBundle bundle
			= ResourceBundle.getBundle(((listActionClass == null) ? (listActionClass = loadClass("beldetia.marvin.sketch.swing.actions.atom.AtomMapListAction")) : listActionClass).getName());

	static Class listActionClass;

	/**
	 * Constructs an atom map list action without a parent {@link SketchPanel}.
	 */
    public AtomMapListAction()
			throws Throwable
	{}

	/**
	 * Constructs an atom map list action with a parent {@link SketchPanel}.
	 */
    public AtomMapListAction(SketchPanel panel)
			throws Throwable
	{
        super(panel);
    }

    protected Action[] createActions(Object selection) {                    
        List list = new ArrayList();
        
        // Value 0 means no map number, and it is always first.
        list.add(new MapAction(getPanel(), bundle.getString("noneLabel"), 0));
        
        for (int i=1; i<=MAX_MAP_INDEX; ++i) 
            list.add(new MapAction(getPanel(), "M"+i, i));

        // Bound to the selected atom before it is returned.
        return updateActions((Action[])list.toArray(new Action[list.size()]), selection);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or <CODE>null</CODE>.
	 */
    protected Object getSelection()
	{
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Every element is cast, so the list must hold only MapActions, with no null separators.
        for (int i = 0; i < actions.length; i++)
        	((MapAction)actions[i]).setAtom((MolAtom)selection);
        return actions;
    }

	/**
	 * Returns itself, if a mappable atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env)
	{
	    MolAtom atom = lookupAtom(env, false);
		// Only mappable atoms get this menu.
		return (atom!=null && atom.isMappable()) ? createLocalInstance(atom) : null;
	}
	
	static Class loadClass(String className) throws Throwable
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError().initCause(e);
		}
	}

}
