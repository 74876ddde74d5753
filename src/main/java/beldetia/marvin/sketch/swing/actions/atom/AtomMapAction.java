package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

public class AtomMapAction
        extends CustomMenuAction
{
    /**
     * Row limit handed to CustomMenuAction for the 100-entry map list.
     */
    private static final int MAX_ROW = 20;

	/**
	 * Constructs an atom map action without a parent {@link SketchPanel}.
	 */
    public AtomMapAction()
			throws Throwable
	{
        super(new AtomMapListAction(), MAX_ROW);
    }

	/**
	 * Constructs an atom map action with a parent {@link SketchPanel}.
	 */
    public AtomMapAction(SketchPanel panel)
			throws Throwable
	{
        super(panel, new AtomMapListAction(panel), MAX_ROW);
    }
}
