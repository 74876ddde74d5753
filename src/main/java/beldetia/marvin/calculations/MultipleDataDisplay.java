/*
 * Collects the result molecule array of each plugin run through store. getResultComponent then
 * lays the arrays out in two viewers: the first molecule of every run goes in one panel, and the
 * remaining molecules of each run go in a second panel beside it in a split pane. Every stored
 * array must have the length of the first one.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JSplitPane;

public class MultipleDataDisplay extends CalculatorPluginDisplay {

	private int cellSize1 = 150;
	private int cellSize2 = 150;

    //////////////////////////////////////////////////////////////////


    public MultipleDataDisplay() {
	}


    //////////////////////////////////////////////////////////////////


	public void store() throws PluginException {
        // A null result adds no entry, so runs without molecules are skipped.
        Molecule[] mols = this.getPlugin().getResultMolecules();
        if (null != mols) {
            if (null == this.resultMolList) {
                this.resultMolList = new ArrayList();
            }
            this.resultMolList.add( mols );
        }
    }


	protected void setCellSize( int cellSize1, int cellSize2 ) {
		this.cellSize1 = cellSize1;
		this.cellSize2 = cellSize2;
	}




	public Component getResultComponent() throws PluginException {
        if ((null != this.resultMolList) && (! this.resultMolList.isEmpty())) {
            //get number of result molecules
            Molecule[] molecules0 = (Molecule[])this.resultMolList.get( 0 );
            int moleculeeach = molecules0.length;
            // Example: 4 stored arrays of 3 molecules give 4 main molecules and propmols of 8,
            // filled two per run in run order.
            int propeach = moleculeeach - 1;
            int molcount = this.resultMolList.size();
            int molcols = 1;
            int molrows = 1;
            int propcols = propeach;

            Molecule[] molmols = new Molecule[molcount];
            Molecule[] propmols = new Molecule[molcount*propeach];
            int iprop = 0;

			//put result molecules into two parts
			for (int i=0; i < molcount; i++) {
				Molecule[] molecules = (Molecule[])this.resultMolList.get( i );
                // All arrays must match the first array's length, or the row layout would be
                // misaligned.
                if (molecules.length != moleculeeach) {
                    throw new PluginException( "Unexpected number of result molecules: "+molecules.length );
                }
				molmols[i] = molecules[0];
				for (int j=1; j < moleculeeach; j++) {
					propmols[iprop++] = molecules[j];
                }
			}
			ViewPanel view1 = this.createViewPanel( molmols, molrows, molcols, this.cellSize1, 2 );

            // With one molecule per run there is nothing for the second panel, so only the first
            // view is returned.
            if (moleculeeach == 1) {
                return view1;
            }

			ViewPanel view2 = this.createViewPanel( propmols, molrows, propcols, this.cellSize2, 1 );
			JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, view1, view2 );
		    split.setOneTouchExpandable( true );
			return split;
        }
        // Null is returned when nothing has been stored.
        return null;
	}


}
