package beldetia.marvin.io.formats.smiles;

import beldetia.struc.Molecule;

import org.openscience.cdk.smiles.SmiFlavor;

/**
 * Writes extended SMILES: SMILES with a "|...|" extension holding the coordinates (when the
 * molecule has them), radicals and atom labels. Takes the options of {@link SmilesExport}.
 */
public class CxsmilesExport extends SmilesExport {
    protected int flavor(Molecule mol) {
	int f = super.flavor(mol) | SmiFlavor.CxAtomLabel | SmiFlavor.CxRadical;
	if (mol.getDim() == 2)
	    f |= SmiFlavor.Cx2dCoordinates;
	else if (mol.getDim() == 3)
	    f |= SmiFlavor.Cx3dCoordinates;
	return f;
    }
}
