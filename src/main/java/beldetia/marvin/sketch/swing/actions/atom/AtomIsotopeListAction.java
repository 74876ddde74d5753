/*
 * Builds the popup list of isotope choices for the selected atom, making new actions on every
 * update instead of retargeting old ones. createActions tries mass numbers 0 to 299, keeps each
 * one that MolAtom.isotopeType reports as positive for the atom's element, and adds an
 * IsotopeAction for it after a leading "none" entry with value 0. addIsotope builds each label and
 * id, and hydrogen masses 2 and 3 get a second entry under their own symbol.
 */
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
 * Updatable list of atom {@link IsotopeAction}s.
 */
public class AtomIsotopeListAction
        extends AbstractDynamicAction
        implements PopupActionProvider
{
	/**
	 * The bundle is named after this class; the static listActionClass keeps the loaded Class so
	 * later instances skip Class.forName.
	 */
	private ResourceBundle bundle
			= ResourceBundle.getBundle(((listActionClass == null) ? (listActionClass = loadClass("beldetia.marvin.sketch.swing.actions.atom.AtomIsotopeListAction")) : listActionClass).getName());

	static Class listActionClass;

	/**
	 * Constructs an atom isotope list action without a parent {@link SketchPanel}.
	 */
    public AtomIsotopeListAction()
			throws Throwable
	{}

	/**
	 * Constructs an atom isotope list action with a parent {@link SketchPanel}.
	 */
    public AtomIsotopeListAction(SketchPanel panel)
			throws Throwable
	{
        super(panel);
    }

	/**
	 * Returns the currently selected atom,
	 * the latest selected one or
	 * <CODE>null</CODE>.
	 */
    protected Object getSelection()
	{
        return getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        // With no atom there is nothing to list, so the menu is empty rather than holding only
        // "none".
        if (selection == null)
            return new Action[0];

        MolAtom atom = (MolAtom)selection;

        List list = new ArrayList();

        list.add(new IsotopeAction(getPanel(), atom, bundle.getString("noneLabel"), 0));
        
        int atno = atom.getAtno();
        for (int i=0; i<300; ++i) {
            int stableMass = MolAtom.isotopeType(atno, i);
            if (stableMass <= 0) continue;

            addIsotope(list, atom, i, stableMass, false);
            
            // hydrogen isotopes 2 and 3 also get an entry with their own symbol
            if (atno==1 && (i==2 || i==3))
                addIsotope(list, atom, i, stableMass, true);
        }

        // A size of 1 means only "none" was added, so no isotope exists for this element and the
        // menu stays empty.
        return list.size()>1 
            ? (Action[])list.toArray(new Action[list.size()]) 
            : new Action[0];
    }

    private void addIsotope(List list, MolAtom atom, int i, int stable, boolean exotic) {
        int atno = atom.getAtno();
        String simple = MolAtom.symbolOf(atno);
        String exotic_s = MolAtom.symbolOf(atno, i);
        
        StringBuffer nm = new StringBuffer( exotic ? exotic_s : simple ); 
        
        // Plain entries always end in "-mass"; an own-symbol entry keeps that suffix only when its
        // symbol matches the plain one.
        if (!exotic || exotic_s.equals(simple)) {
            nm.append('-');
            nm.append(i);
        }
            
        if (stable > 1)
            nm.append(" *");
        
        // Setting bit 0x1000 keeps own-symbol ids apart from plain ones, e.g. mass 2 becomes
        // 0x1002.
        if (exotic)
            i |= 0x1000;

        list.add(new IsotopeAction(getPanel(), atom, nm.toString(), i));
    }

    /**
     * The list length depends on the atom's element, so an update rebuilds the whole list.
     */
    protected Action[] updateActions(Action[] actions, Object selection) {
        return createActions(selection);
    }

	/**
	 * Returns itself, if an atom is under the cursor.
	 */
	public javax.swing.Action createLocalInstance(Context env)
	{
	    MolAtom atom = lookupAtom(env);
		return (atom != null) ? createLocalInstance(atom) : null;
	}
	
	static Class loadClass(String className) throws Throwable {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError().initCause(e);
		}
	}

}
