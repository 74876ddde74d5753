/*
 * Shows molecular-dynamics results as a 3D multiple-molecule view, animated by default. Only in
 * animation mode does it supply a dialog progress monitor.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class MolecularDynamicsPluginDisplay extends MultipleMoleculeDisplay {

    /**
     * Any display value other than "animation" turns animation off, which removes the progress
     * monitor and makes results selectable.
     */
    private String display = "animation";

    protected boolean isAnimated() {
        return this.display.equals( "animation" );
    }

    protected int getViewDim() {
        return 3;
    }

    public MProgressMonitor getProgressMonitor( Component comp ) {
        if (! isAnimated())  return null;

        MDialogProgressMonitor monitor = new MDialogProgressMonitor( comp, getTitle() );
        // The monitor decides and pops up after 5 ms, so even short runs show it.
        monitor.setMillisToDecideToPopup( 5 );
        monitor.setMillisToPopup( 5 );
        return monitor;
    }

    public void setParameters( Properties params ) {
        this.display = params.getProperty( "display", this.display );
    }

}
