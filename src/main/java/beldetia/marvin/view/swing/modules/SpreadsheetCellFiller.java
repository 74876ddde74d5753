/*
 * Fills one spreadsheet row's molecule cell of a ViewPanel from a record's document, applying the
 * configured SDF colouring to the document before its main molecule is taken out.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public class SpreadsheetCellFiller extends CellFiller {

    private ViewPanel vpan;

    public SpreadsheetCellFiller(ViewPanel vpan) {
        this.vpan = vpan;
    }
    
    public void fillCellInViewApp(
            final int row, final MDocument doc, final String molString, final int col) {
        if (doc != null) {
            SDFColoring sdfColoring = getSDFColoring();
            if (sdfColoring != null) {
                sdfColoring.perform(doc);
            }
        }
        
        Molecule mol = null;
        if (doc != null) {
            mol = (Molecule) doc.getMainMoleculeGraph();
        }
        // A null document sends a null molecule to the row; molString and col are not used here.
        vpan.setM(row, mol);
    }
    
}
