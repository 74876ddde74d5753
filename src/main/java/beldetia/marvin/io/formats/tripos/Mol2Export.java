/*
 * Turns a molecule, with its S-groups expanded, into the text of one Mol2 record: a name and
 * counts block, then ATOM and BOND sections. convert numbers atoms from 1 in molecule order and
 * writes bonds by those numbers; type picks each atom's SYBYL type from its element, charge and
 * bond types.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Locale;

/**
 * Writes Tripos Mol2 records. SYBYL atom types are given to C, N, O, S and P by their bonds
 * (aromatic, triple, double, single; N.4 for a positive nitrogen with four neighbours); other
 * elements are typed by their symbol. Implicit hydrogens are not written.
 */
public class Mol2Export extends MolExportModule {

    public Object convert(Molecule mol) throws MolExportException {
	mol = SgroupTypes.expanded(mol);
	StringBuffer sb = new StringBuffer();
	sb.append(Mol2RecordReader.MOLECULE).append('\n');
	String name = mol.getName();
	// A missing or empty name becomes asterisks; newlines become spaces so the name stays on one
	// line.
	sb.append(name != null && name.length() != 0 ? name.replace('\n', ' ') : "*****").append('\n');
	sb.append(' ').append(mol.getAtomCount()).append(' ').append(mol.getBondCount()).append(" 0 0 0\n");
	sb.append("SMALL\nNO_CHARGES\n\n@<TRIPOS>ATOM\n");
	for (int i = 0; i < mol.getAtomCount(); ++i) {
	    MolAtom a = mol.getAtom(i);
	    String sym = PeriodicSystem.isElement(a.getAtno()) ? PeriodicSystem.getSymbol(a.getAtno()) : "Du";
	    // Atom names join symbol and 1-based index (C1, O2); Locale.US keeps '.' as decimal point,
	    // and %n is turned into \n on every platform.
	    sb.append(String.format(Locale.US, "%7d %-4s %10.4f %10.4f %10.4f %-5s 1 UNL1 0.0000%n", i + 1,
				    sym + (i + 1), a.getX(), a.getY(), a.getZ(), type(a, sym))
		      .replace(System.lineSeparator(), "\n"));
	}
	sb.append("@<TRIPOS>BOND\n");
	for (int i = 0; i < mol.getBondCount(); ++i) {
	    MolBond b = mol.getBond(i);
	    int t = b.getType();
	    // Atom indexes are written 1-based; orders 1 to 3 are written as numbers, aromatic as ar,
	    // any other type as un.
	    sb.append(String.format(Locale.US, "%6d %5d %5d %s%n", i + 1, mol.indexOf(b.getAtom1()) + 1,
				    mol.indexOf(b.getAtom2()) + 1,
				    t == MolBond.AROMATIC ? "ar" : (t >= 1 && t <= 3) ? String.valueOf(t) : "un")
		      .replace(System.lineSeparator(), "\n"));
	}
	return sb.toString();
    }

    /**
     * The SYBYL type of an atom.
     */
    private static String type(MolAtom a, String sym) {
	// max starts at 1, so an atom with only single bonds, or none, gets the sp3 type; aromatic
	// bonds never raise max.
	int arom = 0, max = 1;
	for (int i = 0; i < a.getBondCount(); ++i) {
	    int t = a.getBond(i).getType();
	    if (t == MolBond.AROMATIC)
		++arom;
	    else if (t == 2 || t == 3)
		max = Math.max(max, t);
	}
	switch (a.getAtno()) {
	case 6:
	    return arom > 0 ? "C.ar" : max == 3 ? "C.1" : max == 2 ? "C.2" : "C.3";
	case 7:
	    // Implicit hydrogens count toward the four neighbours, so NH4+ with no explicit bonds
	    // gives 0 + 4 = 4.
	    if (a.getCharge() > 0 && a.getBondCount() + a.getImplicitHcount() == 4 && arom == 0 && max == 1)
		return "N.4";
	    return arom > 0 ? "N.ar" : max == 3 ? "N.1" : max == 2 ? "N.2" : "N.3";
	case 8:
	    return max == 2 ? "O.2" : "O.3";
	case 15:
	    return "P.3";
	case 16:
	    return arom > 0 || max == 1 ? "S.3" : "S.2";
	default:
	    return sym;
	}
    }
}
