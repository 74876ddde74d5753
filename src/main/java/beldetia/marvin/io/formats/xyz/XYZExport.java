/*
 * Builds the XYZ text in memory after expanding S-groups, so the count on the first line matches
 * the atom lines written. Newlines in the name become spaces, keeping it on its single comment
 * line.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Locale;

/**
 * Writes XYZ files: the atom count, the molecule name, then each atom's element symbol and
 * coordinates. Implicit hydrogens are not written.
 */
public class XYZExport extends MolExportModule {
    public Object convert(Molecule mol) throws MolExportException {
	mol = SgroupTypes.expanded(mol);
	StringBuffer sb = new StringBuffer();
	sb.append(mol.getAtomCount()).append('\n');
	sb.append(mol.getName() != null ? mol.getName().replace('\n', ' ') : "").append('\n');
	for (int i = 0; i < mol.getAtomCount(); ++i) {
	    MolAtom a = mol.getAtom(i);
	    // An atom that is not an element stops the export, reported by its 1-based index.
	    if (!PeriodicSystem.isElement(a.getAtno()))
		throw new MolExportException("XYZ cannot hold atom " + (i + 1) + " (" + a.getSymbol() + ")");
	    // Locale.US keeps a decimal point, and %n is turned into "\n" so the output is the same on
	    // every platform. The symbol is padded to 2 columns and each coordinate takes 12 columns
	    // with 6 decimals.
	    sb.append(String.format(Locale.US, "%-2s %12.6f %12.6f %12.6f%n", PeriodicSystem.getSymbol(a.getAtno()),
				    a.getX(), a.getY(), a.getZ()).replace(System.lineSeparator(), "\n"));
	}
	return sb.toString();
    }
}
