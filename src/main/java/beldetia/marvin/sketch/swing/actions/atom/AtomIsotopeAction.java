package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

public class AtomIsotopeAction 
        extends CustomMenuAction 
{
    /**
     * Row limit handed to CustomMenuAction. Both constructors use the same value.
     */
    private static final int MAX_ROW = 20;

	/**
	 * Constructs an atom isotope action without a parent {@link SketchPanel}.
	 */
    public AtomIsotopeAction()
			throws Throwable
	{
        super(new AtomIsotopeListAction(), MAX_ROW);
    }

	/**
	 * Constructs an atom isotope action with a parent {@link SketchPanel}.
	 */
    public AtomIsotopeAction(SketchPanel panel)
			throws Throwable
	{
        super(panel, new AtomIsotopeListAction(panel), MAX_ROW);
    }
}
