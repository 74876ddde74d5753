package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MultipleMoleculeDisplay.java
 *
 * Default behavior for MultipleMoleculeDisplay objects is to return
 * a result component oriented to the display of
 * results as a collection of molecules.
 *
 * If the parent is a molecule panel, the results are shown in a
 * separate molecule frame, otherwise the view panel itself is returned.
 *
 * The <i>animation</i> option will show the results in a single column
 * of the viewer module.
 *
 * Multiple molecule displays are not default displays,
 * <i>isDefaultDisplay()</i> returns false.
*/


public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

	/**
	 * Maximum number of records shown; getWarning reports when the result count exceeds it.
	 */
	private static int LIMIT = 100000;
	protected static final int CELLSIZE = 200;



	//////////////////////////////////////////////////////////////////


	/** override to display command specific warnings */
	protected String getWarning() throws PluginException {
        long count = getMaxCount();
        // Compares the source's maximum record count, not the records actually read.
        if (count > this.LIMIT) {
            return "The number of structures (" +count+ ") exceeds "+this.LIMIT+"." +
                   "\nThe display will show the first "+this.LIMIT+" structures only." +
                   "\nUse batch processing to generate all structures.";
        }
        return null;
    }


	protected long getMaxCount() throws PluginException {
        return getResultSource().getRecordCountMax();
    }



	public String getRemark() throws PluginException {
        String remark = super.getRemark();
        // Default displays return the plain remark without the size warning.
        if (isDefaultDisplay())  return remark;

        String warning = getWarning();
        if (null == remark)  return warning;
        if (null == warning)  return remark;
        return remark+"\n\n"+warning;
	}



	/**
	* @return needs to be cleaned
	*/
	private static Molecule[] getMols( MDocSource source ) throws PluginException {
		// Loads every document into memory; callers pass a source already limited to LIMIT.
		ArrayList list = new ArrayList();
		MDocument doc = null;
		try {
			while ((doc = source.nextDoc()) != null) {
				list.add( doc.getMainMoleculeGraph() );
			}
		} catch (IOException e) {
			throw new PluginException( e );
		}
		Molecule[] mols = new Molecule[list.size()];
		list.toArray( mols );
		return mols;
	}


	//////////////////////////////////////////////////////////////////



	public boolean isMultipleDisplay() {
		return false;
	}



     /**
     * returns FALSE, multiple molecule displays are not default
     * which returns getResultComponent() without warnings
     * and returns results in a parent frame if any defined
     * @return FALSE (override)
     */
    protected boolean isDefaultDisplay() {
        return false;
    }

	 //////////////////////////////////////////////////////////////////



   /**
    * should input molecules be processed with 'clean2d()' before display?
    * @return returns FALSE
   */
   protected boolean isCleanNeeded() {
      return false;
   }


   protected boolean isAnimated() {
	  return false;
   }


 	protected int getViewDim() {
        return getPlugin().getInputMolDim();
    }

   /**
	* returns <i>!isAnimated()</i>, determines whether result molecules
    * are selectable or not
   */
   protected boolean isSelectable() {
      return ! isAnimated();
   }


   //////////////////////////////////////////////////////////////////


   /**
   * if default, calls super, else does nothing
   */
   public void store() throws PluginException {
       // Non-default displays keep no stored results; getResultComponent reads the plugin's result
       // source instead.
       if (isDefaultDisplay())super.store();
   }

	//////////////////////////////////////////////////////////////////

   /**
   * if default, calls super, else does nothing
   */
	public void pop() {
      if (isDefaultDisplay()) super.pop();
   }

   /**
   * if default, calls super, else does nothing
   */
	public void clear() {
      if (isDefaultDisplay()) super.clear();
   }


   //////////////////////////////////////////////////////////////////

	protected PluginMDocSource getResultSource() throws PluginException {
		return getPlugin().getResultSource();
	}


	protected PluginMDocSource getLimitedResultSource() throws PluginException {
		PluginMDocSource source = this.getResultSource();
		// The limit is applied before any cleaning wrapper, so at most LIMIT records are cleaned.
		source.limitRecordCount( this.LIMIT );
		return source;
	}



    public Component getResultComponent() throws PluginException {
        if (isDefaultDisplay()) {
            return super.getResultComponent();
        }

		MDocSource source = getLimitedResultSource();

		if (isCleanNeeded()) {
			source = new CleanedMDocSource( source, getViewDim(), null );
		}

		MolPanel parentpane = (this.parent instanceof MolPanel) ? (MolPanel)this.parent : null;
		try {
            // The viewer is loaded by name. A SecurityException from here or from the callbacks is
            // reported in the parent panel if there is one, otherwise rethrown.
            CallbackIface molframe = (CallbackIface)MarvinModule.load( "view.swing.MolsView", parentpane );

			molframe.callback( "setSize", new Integer(CELLSIZE) );
			molframe.callback( "setVisibleRows", new Integer(2) );
			molframe.callback( "setCols", new Integer(2) );
			molframe.callback( "setDim", new Integer(getViewDim()) );

			if (isAnimated()) {
				// Animation needs all molecules up front; setCols 1 must come after the earlier
				// setCols 2 to override it.
				molframe.callback( "setM", getMols( source ) );
				molframe.callback( "setCols", new Integer(1) );
			} else {
				molframe.callback( "setDocSource", source );
			}

			ViewPanel viewpanel = (ViewPanel)molframe.callback( "createViewPanel", (Object[])null );

			// Without a MolPanel parent, the bare view panel is returned; with one, it is wrapped
			// in a frame.
			if (null == parentpane) return viewpanel;

			CallbackIface htmlframe = createMolsFrame();
			htmlframe.callback( "setParent", parentpane );
			htmlframe.callback( "setTitle", getTitle() );
			htmlframe.callback( "setSize", new Integer(CELLSIZE) );
            if (isSelectable()) {
                // Animated results are not selectable, so they get no Select button.
                htmlframe.callback( "setSelectButton", "Select" );
            }
			htmlframe.callback( "setSourceCell", new Integer(this.icell) );
			htmlframe.callback( "setViewPanel", viewpanel );
			htmlframe.callback( "build", (Object[])null );
			return (Component)htmlframe;
		} catch (SecurityException e) {
			if (null != parentpane) {
				parentpane.getErrorDisplay().firewallError( e, null );
				return null;
			}
			throw new PluginException( e );
		}
    }


	//////////////////////////////////////////////////////////////////
}
