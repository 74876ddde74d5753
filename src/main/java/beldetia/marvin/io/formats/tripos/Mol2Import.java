/*
 * Reads one Tripos Mol2 record per readMol call: it skips lines up to a MOLECULE header, takes the
 * next line as the name, then reads ATOM and BOND lines until the next header or the end of input.
 * A map from atom ids to atoms links bond lines to the atoms already read. Lone pairs are entered
 * with a null atom, so bonds to them are dropped rather than rejected. The dimension is set last,
 * from whether any z coordinate was nonzero. The method returns false only when no header is left.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads Tripos Mol2 records: the molecule name, the atoms (element from the SYBYL atom type,
 * coordinates; an N.4 nitrogen is charged +1) and the bonds (aromatic "ar", amide "am" as single,
 * "un" as any). Dummy atoms are any atoms; lone pairs are left out.
 */
public class Mol2Import extends MolImportModule {

    public boolean readMol(Molecule mol) throws IOException {
	String line;
	do {
	    line = input.readLine();
	    if (line == null)
		return false;
	} while (!line.trim().startsWith(Mol2RecordReader.MOLECULE));
	// The name is the first line after the header; need throws if input ends there.
	String name = need();
	mol.setName(name.trim());
	Map atoms = new HashMap();
	String section = "";
	// Set once any atom has a nonzero z; this decides between 3D and 2D at the end.
	boolean z = false;
	while ((line = input.readLine()) != null) {
	    String t = line.trim();
	    if (t.startsWith(Mol2RecordReader.MOLECULE)) {
		// The next record's header is handed back so the following readMol call finds it.
		input.putBackLine();
		break;
	    }
	    if (t.startsWith("@<TRIPOS>")) {
		// Strips the 9-character "@<TRIPOS>" prefix, so "@<TRIPOS>BOND" gives "BOND". Sections
		// other than ATOM and BOND match neither branch, so their lines are ignored.
		section = t.substring(9);
		continue;
	    }
	    if (t.length() == 0 || t.startsWith("#"))
		continue;
	    StringTokenizer st = new StringTokenizer(t);
	    if (section.equals("ATOM")) {
		// The six tokens are id, name, x, y, z and type; any later tokens are ignored.
		if (st.countTokens() < 6)
		    throw new MolFormatException("Bad Mol2 atom line: " + line);
		String id = st.nextToken();
		st.nextToken(); // atom name
		double x = dbl(st.nextToken(), line), y = dbl(st.nextToken(), line), zz = dbl(st.nextToken(), line);
		String type = st.nextToken();
		int dot = type.indexOf('.');
		// Keeps the element part before the dot, so "C.ar" gives "C" and "Cl" stays "Cl".
		String sym = (dot > 0) ? type.substring(0, dot) : type;
		if (sym.equals("LP")) {
		    // A null value marks a lone pair, which the bond check below tells apart from an
		    // unknown id.
		    atoms.put(id, null);
		    continue;
		}
		// A numOf result of 0 is taken as an unknown symbol and rejected.
		int atno = sym.equals("Du") || sym.equals("Any") ? MolAtom.ANY : MolAtom.numOf(sym);
		if (atno == 0)
		    throw new MolFormatException("Unknown Mol2 atom type: " + type);
		MolAtom a = new MolAtom(atno);
		a.setXYZ(x, y, zz);
		if (type.equals("N.4"))
		    a.setCharge(1);
		z |= zz != 0;
		mol.add(a);
		atoms.put(id, a);
	    } else if (section.equals("BOND")) {
		if (st.countTokens() < 4)
		    throw new MolFormatException("Bad Mol2 bond line: " + line);
		// Skips the bond id.
		st.nextToken();
		String id1 = st.nextToken(), id2 = st.nextToken();
		MolAtom a1 = (MolAtom) atoms.get(id1);
		MolAtom a2 = (MolAtom) atoms.get(id2);
		String type = st.nextToken();
		if (type.equals("nc"))
		    continue;
		// The key is present but the value is null only for a lone pair, so such bonds are skipped
		// silently.
		if ((a1 == null && atoms.containsKey(id1)) || (a2 == null && atoms.containsKey(id2)))
		    continue;
		if (a1 == null || a2 == null)
		    throw new MolFormatException("Mol2 bond to an unknown atom: " + line);
		// "ar" gives aromatic, "2" and "3" their orders, "un" any; everything else, including "1"
		// and "am", is single.
		int bt = type.equals("ar") ? MolBond.AROMATIC : type.equals("2") ? 2 : type.equals("3") ? 3
		    : type.equals("un") ? MolBond.ANY : 1;
		mol.add(new MolBond(a1, a2, bt));
	    }
	}
	// The dimension is 3 if any z is nonzero, 2 if there are atoms but every z is zero, and 0 if
	// there are no atoms.
	mol.setDim(z ? 3 : (mol.getAtomCount() > 0 ? 2 : 0));
	return true;
    }

    private String need() throws IOException {
	String s = input.readLine();
	if (s == null)
	    throw new MolFormatException("Unexpected end of Mol2 record");
	return s;
    }

    private static double dbl(String v, String line) throws MolFormatException {
	try {
	    return Double.parseDouble(v);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad coordinate in Mol2 line: " + line);
	}
    }
}
