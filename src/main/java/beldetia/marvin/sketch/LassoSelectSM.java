package beldetia.marvin.sketch;

/**
 * SelectStrategy that encompasses all features of the 'sketch molecule selection lasso' tool.
 */
public class LassoSelectSM extends AbstractSelectSM {

    /**
     * Creates a lasso selection tool.
     *
     * @param sketcher the MolEditor instance on which this tool is set up to work on.
     */
    public LassoSelectSM (final MolEditor sketcher) {
        super(sketcher);
    }

    public LassoSelectSM(final LassoSelectSM a) {
        super(a);
    }

    /**
     * Sets up the selection polygon which must remain attached with the current pointer position as long as
     * this tool is active
     *
     */
    @Override
    protected void beginSelection() {
        selectUtil.beginPolygonSelection();
    }


    /**
     * Selection is in progress only while the lasso polygon set up by beginSelection() exists.
     */
    @Override
    protected boolean isSelecting() {
        return selectUtil.selPoly!=null;
    }

    @Override
    public Object clone() {
        // Cloning goes through the copy constructor rather than Object.clone.
        return new LassoSelectSM(this);
    }
}
