package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Menu wrapping an AtomEnhancedStereoListAction. Both constructors pass the same 17, so the panel
 * and no-panel forms are laid out alike.
 */
public class AtomEnhancedStereoAction
		extends CustomMenuAction
{
	/**
	 * Constructs an atom enhanced stereo action without a parent {@link SketchPanel}.
	 */
    public AtomEnhancedStereoAction()
			throws Throwable
	{
	    super(new AtomEnhancedStereoListAction(), 17);
    }

	/**
	 * Constructs an atom enhanced stereo action with a parent {@link SketchPanel}.
	 */
    public AtomEnhancedStereoAction(SketchPanel panel)
			throws Throwable
	{
	    super(panel, new AtomEnhancedStereoListAction(panel), 17);
    }

}
