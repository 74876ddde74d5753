/*
 * Status bar for a viewer frame that places the inherited pages panel in a single GridBagLayout
 * cell. update refreshes it from the canvas's current document. relayout rebuilds the bar, adding
 * the pages panel only when pagination should be visible.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class ViewFrameStatusBar extends CommonStatusBar
{
    private static final long serialVersionUID = -1446485354473544523L;
    
    private ViewCanvas viewCanvas;

	public ViewFrameStatusBar(PagesActions actions, ViewCanvas viewCanvas)
    {
        super(actions);
        this.viewCanvas = viewCanvas;

        GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.insets.right=10;
        c.anchor=GridBagConstraints.WEST;
       
        // add returns the component, so these constraints apply to pagesPanel: column 0, row 0,
        // anchored left, with a 10-pixel right gap.
        gbl.setConstraints(this.add(pagesPanel), c);
	}

    void update()
    {
    	// Passes the canvas's current document to the inherited update, then validate lays the bar
    	// out again.
    	update(viewCanvas.getDocument());
		validate();
	}

	/**
	 * Allows pagination to be shown/hidden depending on whether there are more
	 * than one page or not.
	 * 
	 * @param paginationVisible whether the pages panel is shown
	 */
    public void relayout(boolean paginationVisible)
    {
        GridBagLayout gbl = new GridBagLayout();
        // Removing everything first stops repeated calls from stacking pagesPanel twice; with
        // paginationVisible false, the bar is left with no children.
        this.removeAll();
        this.setLayout(gbl);

        GridBagConstraints c = new GridBagConstraints();
        if (paginationVisible)
        {
			c.gridx=0;
	        c.gridy=0;
    	    c.insets.right=10;
			c.anchor=GridBagConstraints.WEST;
			gbl.setConstraints(this.add(pagesPanel), c);
        }
    }
}
