package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An atom link node action with sub-actions
 *
 * @see LinkNodeAction
 * @see CustomMenuAction
 */
public class AtomLinkNodeAction
            extends CustomMenuAction
{
    /**
     * Row limit handed to CustomMenuAction. The wrapped list can hold up to 100 entries.
     */
    private static final int MAX_ROW = 20;

	/**
	 * Constructs an atom link node action without a parent {@link SketchPanel}.
	 */
    public AtomLinkNodeAction()
            throws Throwable
    {
        super(new AtomLinkNodeListAction(), MAX_ROW);
    }

	/**
	 * Constructs an atom link node action with a parent {@link SketchPanel}.
	 */
    public AtomLinkNodeAction(SketchPanel panel)
            throws Throwable
    {
        super(panel, new AtomLinkNodeListAction(panel), MAX_ROW);
    }
}
