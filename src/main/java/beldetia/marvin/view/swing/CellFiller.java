package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Puts a record read in the background into a cell of a viewer application.
 */
public abstract class CellFiller
{
	protected SDFColoring sdfColoring = null;

	/**
	 * @return the colouring applied to the records, <code>null</code> if none
	 */
	public SDFColoring getSDFColoring()
	{
		return sdfColoring;
	}

	/**
	 * Shows a record.
	 *
	 * @param row the record index
	 * @param doc the record, <code>null</code> if it could not be read
	 * @param molString the record as text, may be <code>null</code>
	 * @param col the column of the cell
	 */
	public abstract void fillCellInViewApp(int row, MDocument doc, String molString, int col);
}
