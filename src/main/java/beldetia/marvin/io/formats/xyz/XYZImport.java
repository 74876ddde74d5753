/*
 * Reads one XYZ record per readMol call: it skips blank lines, parses the atom count, takes the
 * next line as the name, then reads that many atom lines. Bonds are inferred afterwards by testing
 * every atom pair against the covalent radii table. The dimension is always set to 3. The method
 * returns false only if input ends before a count line.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads XYZ files: element symbols (or atomic numbers) with Cartesian coordinates in Angstrom.
 * The file holds no bonds: single bonds join the atoms closer than the sum of their covalent
 * radii plus 0.45 Angstrom.
 */
public class XYZImport extends MolImportModule {
    /** Covalent radii (Angstrom) of the common elements by atomic number; others 1.4. */
    private static final double[] RADIUS = new double[119];

    static {
	// Elements without a listed radius keep 1.4 Angstrom.
	java.util.Arrays.fill(RADIUS, 1.4);
	// Each pair is {atomic number, radius}.
	double[][] r = {{1, .31}, {3, 1.28}, {5, .84}, {6, .76}, {7, .71}, {8, .66}, {9, .57},
			{11, 1.66}, {12, 1.41}, {14, 1.11}, {15, 1.07}, {16, 1.05}, {17, 1.02},
			{19, 2.03}, {20, 1.76}, {34, 1.2}, {35, 1.2}, {53, 1.39}};
	for (int i = 0; i < r.length; ++i)
	    RADIUS[(int) r[i][0]] = r[i][1];
    }

    public boolean readMol(Molecule mol) throws IOException {
	String line;
	do {
	    line = input.readLine();
	    if (line == null)
		return false;
	} while (line.trim().length() == 0);
	int n;
	try {
	    n = Integer.parseInt(line.trim());
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("XYZ atom count expected, not \"" + line + "\"");
	}
	String name = input.readLine();
	if (name == null)
	    throw new MolFormatException("XYZ comment line missing");
	mol.setName(name.trim());
	for (int i = 0; i < n; ++i) {
	    String s = input.readLine();
	    // A missing line becomes empty text, so it fails the token count below.
	    StringTokenizer st = new StringTokenizer(s != null ? s : "");
	    if (st.countTokens() < 4)
		throw new MolFormatException("Bad XYZ atom line: " + s);
	    String sym = st.nextToken();
	    // A token starting with a digit is an atomic number, so "6" is carbon; any other token is
	    // a symbol.
	    int atno = Character.isDigit(sym.charAt(0)) ? parse(sym) : MolAtom.numOf(sym);
	    // The range 1 to 118 keeps the RADIUS index used below inside the 119-entry array.
	    if (atno <= 0 || atno > 118)
		throw new MolFormatException("Unknown element in XYZ line: " + s);
	    MolAtom a = new MolAtom(atno);
	    a.setXYZ(dbl(st.nextToken(), s), dbl(st.nextToken(), s), dbl(st.nextToken(), s));
	    mol.add(a);
	}
	for (int i = 0; i < n; ++i) {
	    MolAtom a = mol.getAtom(i);
	    for (int j = i + 1; j < n; ++j) {
		MolAtom b = mol.getAtom(j);
		double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Distances of 0.4 or less are not bonded. For two carbons the limit is 0.76 + 0.76 + 0.45
		// = 1.97, so a 1.54 Angstrom bond is found; for C-H the limit is 1.52.
		if (d > 0.4 && d < RADIUS[a.getAtno()] + RADIUS[b.getAtno()] + 0.45)
		    mol.add(new MolBond(a, b, MolBond.SINGLE));
	    }
	}
	// The dimension is 3 even when every z is zero.
	mol.setDim(3);
	return true;
    }

    private static int parse(String s) throws MolFormatException {
	try {
	    return Integer.parseInt(s);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad atomic number in XYZ file: " + s);
	}
    }

    private static double dbl(String v, String line) throws MolFormatException {
	try {
	    return Double.parseDouble(v);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad coordinate in XYZ line: " + line);
	}
    }
}
