package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Colours a record's molecule from its data fields before the record is shown.
 */
public abstract class SDFColoring
{
	/**
	 * Applies the colouring to the record.
	 */
	public abstract void perform(MDocument doc);
}
