/*
 * Parses MDL text into Molecule objects. createMol peeks at the record to choose a reaction, an
 * R-group query or a plain molecule, and readMol then fills that object from the shared input.
 * readMol dispatches on the first line to the rxnfile, Rgfile or molfile reader; each of these
 * ends in readCtab, which picks the V2000 or V3000 parser. Afterwards readMol reads the SDfile or
 * RDfile data fields into properties. Fixed-width fields go through field, which reads missing or
 * blank columns as 0, and need, which turns end of input inside a record into a
 * MolFormatException.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads MDL molfiles (V2000 and V3000), SDfile records with their data fields (as molecule
 * properties), rxnfiles, RDfile records and R-group queries (Rgfiles and V3000 RGROUP blocks).
 */
public class MolImport extends MolImportModule {

    /**
     * Creates a reaction for a rxnfile, an R-group query for an Rgfile or a V3000 molfile with
     * RGROUP blocks, and a molecule otherwise.
     */
    public Molecule createMol() {
	// Only peeks: every line read here is given back, through putBackLine or mark and reset, so
	// readMol sees the record from its first line.
	try {
	    String line = input.readLine();
	    if (line != null) {
		input.putBackLine();
		if (line.startsWith("$RXN") || line.startsWith("$RFMT"))
		    return new RxnMolecule();
		if (line.startsWith("$MDL"))
		    return new RgMolecule();
		input.mark(Integer.MAX_VALUE); // the record, read ahead up to M  END and given back
		boolean rg = false;
		// The read-ahead ends at the first BEGIN RGROUP, at M  END, or at end of input.
		while (!rg && (line = input.readLine()) != null && !line.startsWith("M  END"))
		    rg = line.startsWith("M  V30 BEGIN RGROUP");
		input.reset();
		if (rg)
		    return new RgMolecule();
	    }
	} catch (IOException ex) {
	    // readMol reports it
	}
	// Also reached when the input is empty or the peek threw.
	return new Molecule();
    }

    public boolean readMol(Molecule mol) throws IOException {
	// Blank lines before a record are skipped only for reactions; for other molecules a blank
	// first line is the molecule name.
	String line = input.readLine();
	while (line != null && line.trim().length() == 0 && mol instanceof RxnMolecule)
	    line = input.readLine();
	// False means no record was left.
	if (line == null)
	    return false;
	// RDfile records begin with $MFMT or $RFMT; after $RFMT, need reads the $RXN line that
	// follows.
	boolean rdf = line.startsWith("$MFMT") || line.startsWith("$RFMT");
	if (line.startsWith("$RFMT"))
	    line = need();
	if (line.startsWith("$RXN")) {
	    if (!(mol instanceof RxnMolecule))
		throw new MolFormatException("Rxnfile read into a molecule");
	    readRxn((RxnMolecule) mol, line);
	} else if (line.startsWith("$MDL") && mol instanceof RgMolecule) {
	    readRgfile((RgMolecule) mol);
	} else {
	    // Outside RDfiles the first line is the name line, so it is given back for readMolfile;
	    // after $MFMT the name is the next line.
	    if (!rdf)
		input.putBackLine();
	    readMolfile(mol);
	}
	// RDfile data ends at the next $MFMT or $RFMT line, SDfile data at $$$$.
	if (rdf)
	    readRdfData(mol);
	else
	    readData(mol);
	return true;
    }

    /**
     * Reads the RDfile data fields ("$DTYPE name", "$DATUM value" and its continuation lines).
     */
    private void readRdfData(Molecule mol) throws IOException {
	// A field is stored when the next $DTYPE or the end is reached; a $DTYPE without $DATUM stores
	// nothing. Continuation lines are joined with newlines, so "$DATUM a" followed by "b" gives
	// "a\nb".
	String name = null;
	StringBuffer value = null;
	String s;
	while ((s = input.readLine()) != null) {
	    if (s.startsWith("$MFMT") || s.startsWith("$RFMT")) {
		// The next record's header line is put back for the next readMol.
		input.putBackLine();
		break;
	    }
	    if (s.startsWith("$DTYPE")) {
		if (name != null && value != null)
		    mol.setProperty(name, value.toString());
		name = s.substring(6).trim();
		value = null;
	    } else if (s.startsWith("$DATUM") && name != null) {
		value = new StringBuffer(s.substring(6).trim());
	    } else if (value != null) {
		value.append('\n').append(s);
	    }
	}
	if (name != null && value != null)
	    mol.setProperty(name, value.toString());
    }

    /**
     * Header: name, program line and comment line (the last two skipped), then the counts line.
     */
    private void readRxn(RxnMolecule rxn, String first) throws IOException {
	if (first.indexOf("V3000") >= 0)
	    throw new MolFormatException("V3000 rxnfiles are not supported");
	rxn.setName(need().trim());
	need();
	need();
	String counts = need();
	int nr = field(counts, 0, 3);
	int np = field(counts, 3, 6);
	// The agent count is optional; only counts lines of at least 9 characters carry it.
	int na = counts.length() >= 9 ? field(counts, 6, 9) : 0;
	// Component types follow the counts: 2 reactants, 1 product and 0 agents give REACTANTS,
	// REACTANTS, PRODUCTS.
	int[] types = new int[nr + np + na];
	for (int i = 0; i < types.length; ++i)
	    types[i] = (i < nr) ? RxnMolecule.REACTANTS
		: (i < nr + np) ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS;
	for (int i = 0; i < types.length; ++i) {
	    String s;
	    // Lines before each $MOL are skipped; running out of input throws through need.
	    do {
		s = need();
	    } while (!s.startsWith("$MOL"));
	    Molecule m = new Molecule();
	    readMolfile(m);
	    rxn.addComponent(m, types[i], true);
	}
    }

    /**
     * Reads an Rgfile after its "$MDL" line: the header ($HDR), the root ($CTAB) and the members
     * of each R-group ($RGP, its number, then a $CTAB per member), up to "$END MOL".
     */
    private void readRgfile(RgMolecule mol) throws IOException {
	// The program line from $HDR is kept for all later tables, since only the header gives the
	// dimension. Before any $HDR it is empty, so the dimension is guessed from coordinates.
	String prog = "", s;
	while (!(s = need()).startsWith("$END MOL")) {
	    if (s.startsWith("$HDR")) {
		mol.setName(need().trim());
		prog = need();
		need();
	    } else if (s.startsWith("$CTAB")) {
		readCtab(mol, prog);
	    } else if (s.startsWith("$RGP")) {
		// The R-group number is in columns 0-3 of the line after $RGP; each $CTAB up to $END RGP
		// becomes a member of that group.
		int id = field(need(), 0, 4);
		while (!(s = need()).startsWith("$END RGP")) {
		    if (s.startsWith("$CTAB")) {
			Molecule m = new Molecule();
			readCtab(m, prog);
			mol.addRgroup(id, m);
		    }
		}
	    }
	}
    }

    /**
     * Reads a molfile: header, counts line, then the V2000 or V3000 connection table.
     */
    private void readMolfile(Molecule mol) throws IOException {
	// Name, program line, comment line (ignored), then the table.
	mol.setName(need().trim());
	String prog = need();
	need();
	readCtab(mol, prog);
    }

    /**
     * Reads a connection table from its counts line; the program line of the header gives the
     * dimension.
     */
    private void readCtab(Molecule mol, String prog) throws IOException {
	String counts = need();
	int dim = -1;
	// The dimension code sits at characters 20-21 of the program line, e.g. "2D". Shorter lines or
	// other codes leave -1, and guessDim then decides from the coordinates.
	if (prog.length() >= 22) {
	    String d = prog.substring(20, 22);
	    dim = d.equals("2D") ? 2 : d.equals("3D") ? 3 : d.equals("0D") ? 0 : -1;
	}
	if (counts.indexOf("V3000") >= 0) {
	    readV3(mol);
	} else {
	    readV2(mol, counts);
	}
	if (dim < 0)
	    dim = guessDim(mol);
	mol.setDim(dim);
    }

    private void readV2(Molecule mol, String counts) throws IOException {
	// Counts: atoms in columns 0-2, bonds in 3-5, chiral flag in 12-14.
	int na = field(counts, 0, 3);
	int nb = field(counts, 3, 6);
	if (counts.length() >= 15 && field(counts, 12, 15) == 1)
	    mol.setAbsStereo(true);
	MolAtom[] atoms = new MolAtom[na];
	for (int i = 0; i < na; ++i) {
	    String s = need();
	    // The coordinates need columns 0-29 and the symbol starts at 31; shorter optional fields
	    // after that read as 0.
	    if (s.length() < 32)
		throw new MolFormatException("Atom line too short: " + s);
	    double x = dbl(s, 0, 10), y = dbl(s, 10, 20), z = dbl(s, 20, 30);
	    String sym = s.substring(31, Math.min(34, s.length())).trim();
	    MolAtom a = newAtom(sym);
	    a.setXYZ(x, y, z);
	    // A non-zero mass difference is added to the element's most frequent isotope; non-elements
	    // ignore it.
	    int dd = s.length() >= 36 ? field(s, 34, 36) : 0;
	    if (dd != 0 && a.isElement())
		a.setMassno(beldetia.struc.PeriodicSystem.getMostFrequentIsotope(a.getAtno()) + dd);
	    // Charge code 4 sets RAD1. Codes 1-7 otherwise give a charge of 4 minus the code, so 3 is
	    // +1 and 5 is -1. Code 0 and other values leave the atom neutral.
	    int ccc = s.length() >= 39 ? field(s, 36, 39) : 0;
	    if (ccc == 4)
		a.setRadical(MolAtom.RAD1);
	    else if (ccc > 0 && ccc < 8)
		a.setCharge(4 - ccc);
	    // Valence field 15 means valence 0; other positive values are taken as the valence.
	    int vvv = s.length() >= 51 ? field(s, 48, 51) : 0;
	    if (vvv == 15)
		a.setValenceProp(0);
	    else if (vvv > 0)
		a.setValenceProp(vvv);
	    int map = s.length() >= 63 ? field(s, 60, 63) : 0;
	    if (map > 0)
		a.setAtomMap(map);
	    mol.add(a);
	    atoms[i] = a;
	}
	for (int i = 0; i < nb; ++i) {
	    String s = need();
	    int a1 = field(s, 0, 3), a2 = field(s, 3, 6), type = field(s, 6, 9);
	    int st = s.length() >= 12 ? field(s, 9, 12) : 0;
	    // Atom indexes are 1-based and checked against the atom count; bond types outside 1-9 are
	    // rejected.
	    if (a1 < 1 || a1 > na || a2 < 1 || a2 > na || type < 1 || type > 9)
		throw new MolFormatException("Bad bond line: " + s);
	    int flags = type;
	    // Stereo codes: for a single bond, 1 is up, 6 is down and 4 is wavy; for a double bond, 3
	    // is unspecified cis/trans.
	    if (type == 1)
		flags |= (st == 1) ? MolBond.UP : (st == 6) ? MolBond.DOWN : (st == 4) ? MolBond.WAVY : 0;
	    else if (type == 2 && st == 3)
		flags |= MolBond.CTUNSPEC;
	    mol.add(new MolBond(atoms[a1 - 1], atoms[a2 - 1], flags));
	}
	// Set by the first CHG or RAD line, so the reset below runs once and later CHG and RAD lines
	// add to what the first one set.
	boolean chgIso = false;
	// S-groups keyed by their file number: STY lines create them, and later SAL, SMT, SCN, SDT and
	// SED lines fill them.
	java.util.Map sgroups = new java.util.HashMap();
	String s;
	while ((s = input.readLine()) != null) {
	    if (s.startsWith("M  END"))
		break;
	    if (s.startsWith("M  CHG") || s.startsWith("M  ISO") || s.startsWith("M  RAD")
		|| s.startsWith("M  RGP") || s.startsWith("M  APO")) {
		String kind = s.substring(3, 6);
		if (!chgIso && (kind.equals("CHG") || kind.equals("RAD"))) {
		    // the property block overrides the charges and radicals of the atom block
		    chgIso = true;
		    for (int i = 0; i < na; ++i) {
			atoms[i].setCharge(0);
			atoms[i].setRadical(MolAtom.RAD_OFF);
		    }
		}
		// Pairs start at column 9, 8 characters each, with the atom and the value in the last 3
		// columns of each half. For example, "M  CHG  1   3  -1" sets atom 3 to charge -1.
		int n = field(s, 6, 9);
		for (int i = 0; i < n; ++i) {
		    int a = field(s, 9 + 8 * i + 1, 9 + 8 * i + 4);
		    int v = field(s, 9 + 8 * i + 5, 9 + 8 * i + 8);
		    if (a < 1 || a > na)
			throw new MolFormatException("Bad atom index: " + s);
		    MolAtom at = atoms[a - 1];
		    if (kind.equals("CHG"))
			at.setCharge(v);
		    else if (kind.equals("ISO"))
			at.setMassno(v);
		    else if (kind.equals("RAD"))
			at.setRadical(v == 2 ? MolAtom.RAD1 : v == 1 ? MolAtom.RAD2_SINGLET
				      : v == 3 ? MolAtom.RAD2_TRIPLET : MolAtom.RAD_OFF);
		    else if (kind.equals("APO"))
			at.setAttach(v);
		    else
			at.setRgroup(v);
		}
	    } else if (s.startsWith("M  LIN")) { // link nodes: atom, repeat count, the two outer atoms
		// Each entry is 16 characters: node, repeat count and two outer atoms, each in 4 columns.
		// The count becomes the maximum, with a minimum of 1.
		int n = field(s, 6, 9);
		for (int i = 0; i < n; ++i) {
		    int[] f = new int[4];
		    for (int k = 0; k < 4; ++k)
			f[k] = field(s, 9 + 16 * i + 4 * k, 13 + 16 * i + 4 * k);
		    for (int k = 0; k < 4; ++k)
			if (f[k] < 1 || f[k] > na && k != 1)
			    throw new MolFormatException("Bad link node: " + s);
		    setLinkNode(atoms[f[0] - 1], 1, f[1], atoms[f[2] - 1], atoms[f[3] - 1]);
		}
	    } else if (s.startsWith("M  STY")) {
		// Entries are 8 characters: the number in columns 9-12 of the first entry, the type in
		// 14-16. Types that SgroupTypes.create returns null for are dropped, and lines that refer
		// to them are ignored.
		int n = field(s, 6, 9);
		for (int i = 0; i < n; ++i) {
		    int k = field(s, 9 + 8 * i, 13 + 8 * i);
		    String type = (s.length() >= 17 + 8 * i) ? s.substring(14 + 8 * i, 17 + 8 * i) : "";
		    Sgroup sg = SgroupTypes.create(mol, type);
		    if (sg != null)
			sgroups.put(Integer.valueOf(k), sg);
		}
	    } else if (s.startsWith("M  SAL") || s.startsWith("M  SMT") || s.startsWith("M  SCN")
		       || s.startsWith("M  SDT") || s.startsWith("M  SED")) {
		readSgroupLine(s, atoms, sgroups);
	    } else if (s.startsWith("M  ALS")) {
		// The atom is in columns 6-9 and the count in 10-12, with T at column 14 for an exclusion
		// list. One symbol follows per 4 columns from column 16.
		int a = field(s, 6, 10), n = field(s, 10, 13);
		if (a < 1 || a > na || s.length() < 16)
		    throw new MolFormatException("Bad atom list: " + s);
		int[] list = new int[n];
		for (int i = 0; i < n; ++i) {
		    int from = 16 + 4 * i;
		    list[i] = MolAtom.numOf(from < s.length() ? s.substring(from, Math.min(from + 4, s.length())).trim() : "");
		}
		atoms[a - 1].setAtno(s.charAt(14) == 'T' ? MolAtom.NOTLIST : MolAtom.LIST);
		atoms[a - 1].setList(list);
	    } else if (s.startsWith("A  ")) {
		// The alias is the next line and is consumed even when the atom index is out of range. An
		// aliased any-atom becomes a pseudo atom.
		int a = field(s, 3, 6);
		String alias = need();
		if (a >= 1 && a <= na) {
		    if (atoms[a - 1].getAtno() == MolAtom.ANY)
			atoms[a - 1].setAtno(MolAtom.PSEUDO);
		    atoms[a - 1].setAliasstr(alias);
		}
	    }
	}
	// The loop also ends at end of input, which is an error here.
	if (s == null)
	    throw new MolFormatException("M  END missing");
	// The TreeMap orders the groups by file number, since HashMap order is not defined; groups
	// left without atoms are dropped.
	for (java.util.Iterator it = new java.util.TreeMap(sgroups).values().iterator(); it.hasNext();) {
	    Sgroup sg = (Sgroup) it.next();
	    if (sg.getAtomCount() > 0)
		mol.addSgroup(sg);
	}
    }

    /**
     * Reads an S-group property line: atoms (SAL), label or subscript (SMT), connectivity (SCN),
     * data field name and units (SDT), data (SED).
     */
    private static void readSgroupLine(String s, MolAtom[] atoms, java.util.Map sgroups)
	throws MolFormatException {
	String kind = s.substring(3, 6);
	// SCN lines list several groups, 8 characters each: the number in columns 9-12 and the code in
	// 14-15. Codes other than HH and EU give head-to-tail.
	if (kind.equals("SCN")) {
	    int n = field(s, 6, 9);
	    for (int i = 0; i < n; ++i) {
		Sgroup sg = (Sgroup) sgroups.get(Integer.valueOf(field(s, 9 + 8 * i, 13 + 8 * i)));
		String c = (s.length() >= 16 + 8 * i) ? s.substring(14 + 8 * i, 16 + 8 * i) : "";
		if (sg != null)
		    sg.setConnectivity(c.equals("HH") ? Sgroup.CONN_HH : c.equals("EU") ? Sgroup.CONN_EU : Sgroup.CONN_HT);
	    }
	    return;
	}
	// Other kinds name a single group in columns 6-9; lines for unknown groups are ignored. rest
	// is the text from column 11.
	Sgroup sg = (Sgroup) sgroups.get(Integer.valueOf(field(s, 6, 10)));
	if (sg == null)
	    return;
	String rest = (s.length() > 11) ? s.substring(11) : "";
	if (kind.equals("SAL")) {
	    // The count is in columns 10-12, followed by 1-based atom indexes in 4 columns each.
	    int n = field(s, 10, 13);
	    for (int i = 0; i < n; ++i) {
		int a = field(s, 13 + 4 * i, 17 + 4 * i);
		if (a < 1 || a > atoms.length)
		    throw new MolFormatException("Bad S-group atom: " + s);
		sg.addAtom(atoms[a - 1]);
	    }
	} else if (kind.equals("SMT")) {
	    sg.setSubscript(rest.trim());
	} else if (kind.equals("SDT") && sg instanceof DataSgroup) {
	    ((DataSgroup) sg).setFieldName(rest.substring(0, Math.min(30, rest.length())).trim());
	    if (rest.length() > 32)
		((DataSgroup) sg).setUnits(rest.substring(32, Math.min(52, rest.length())).trim());
	} else if (kind.equals("SED") && sg instanceof DataSgroup) {
	    DataSgroup d = (DataSgroup) sg;
	    // Successive SED lines are concatenated with no separator.
	    d.setData((d.getData() != null && d.getData().length() != 0) ? d.getData() + rest.trim() : rest.trim());
	}
    }

    /**
     * Reads the V3000 blocks up to M  END: the connection table, and the member tables of each
     * RGROUP block (kept when the molecule is an R-group query).
     */
    private void readV3(Molecule mol) throws IOException {
	// Lines outside BEGIN CTAB and BEGIN RGROUP blocks are ignored; the loop ends when readV30
	// reaches M  END.
	String s;
	while ((s = readV30()) != null) {
	    if (s.startsWith("BEGIN CTAB")) {
		readV3Ctab(mol);
	    } else if (s.startsWith("BEGIN RGROUP")) {
		// The group number is the text after "BEGIN RGROUP"; a non-number throws
		// NumberFormatException.
		int id = Integer.parseInt(s.substring(12).trim());
		while ((s = readV30()) != null && !s.startsWith("END RGROUP")) {
		    if (s.startsWith("BEGIN CTAB")) {
			Molecule m = new Molecule();
			readV3Ctab(m);
			// Members have no program line, so their dimension is always guessed. For a plain
			// Molecule they are read and then discarded.
			m.setDim(guessDim(m));
			if (mol instanceof RgMolecule)
			    ((RgMolecule) mol).addRgroup(id, m);
		    }
		}
	    }
	}
    }

    private void readV3Ctab(Molecule mol) throws IOException {
	List atoms = new ArrayList();
	String s;
	int block = 0; // 1: atoms, 2: bonds
	int[] counts = null;
	while ((s = readV30()) != null && !s.startsWith("END CTAB")) {
	    if (s.startsWith("BEGIN ATOM")) {
		block = 1;
	    } else if (s.startsWith("BEGIN BOND")) {
		block = 2;
	    } else if (s.startsWith("BEGIN SGROUP")) {
		block = 3;
	    } else if (s.startsWith("END ")) {
		// Any other END line closes the current block; END CTAB is caught first by the loop
		// condition.
		block = 0;
	    } else if (s.startsWith("LINKNODE")) { // minrep maxrep 2 atom outer1 atom outer2
		// Tokens after LINKNODE are min, max, 2, node, outer1, node, outer2; f[3], f[4] and f[6]
		// must be atoms already read. setLinkNode looks the outer atoms up among the node's bonds,
		// so the bonds must come first.
		String[] t = s.split("\\s+");
		int[] f = new int[t.length - 1];
		for (int i = 0; i < f.length; ++i)
		    f[i] = Integer.parseInt(t[i + 1]);
		if (f.length < 7 || f[3] < 1 || f[3] > atoms.size() || f[4] < 1 || f[4] > atoms.size()
		    || f[6] < 1 || f[6] > atoms.size())
		    throw new MolFormatException("Bad V3000 link node: " + s);
		setLinkNode((MolAtom) atoms.get(f[3] - 1), f[0], f[1], (MolAtom) atoms.get(f[4] - 1),
			    (MolAtom) atoms.get(f[6] - 1));
	    } else if (s.startsWith("COUNTS")) {
		String[] t = s.split("\\s+");
		// Only the atom and bond counts are kept, for the check at the end; token 5 is the chiral
		// flag.
		counts = new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2])};
		if (t.length > 5 && t[5].equals("1"))
		    mol.setAbsStereo(true);
	    } else if (block == 1) {
		// Atom tokens are index, symbol, x, y, z, map, then KEY=value options. "NOT [" is rejoined
		// so that an exclusion list stays a single token.
		String[] t = s.replace("NOT [", "NOT[").split("\\s+");
		if (t.length < 6)
		    throw new MolFormatException("Bad V3000 atom: " + s);
		MolAtom a = newAtom(t[1]);
		a.setXYZ(Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]));
		int map = Integer.parseInt(t[5]);
		if (map > 0)
		    a.setAtomMap(map);
		// Options without = are skipped. RGROUPS=(1 n) splits into two tokens, so the number comes
		// from the next token and i skips over it. VAL=-1 becomes valence 0.
		for (int i = 6; i < t.length; ++i) {
		    int eq = t[i].indexOf('=');
		    if (eq < 0)
			continue;
		    String k = t[i].substring(0, eq);
		    String v = t[i].substring(eq + 1);
		    if (k.equals("CHG"))
			a.setCharge(Integer.parseInt(v));
		    else if (k.equals("MASS"))
			a.setMassno(Integer.parseInt(v));
		    else if (k.equals("RGROUPS") && i + 1 < t.length) // RGROUPS=(1 n)
			a.setRgroup(Integer.parseInt(t[++i].replace(")", "")));
		    else if (k.equals("ATTCHPT")) // -1: both attachment points
			a.setAttach(v.equals("-1") ? 3 : Integer.parseInt(v));
		    else if (k.equals("RAD")) {
			int r = Integer.parseInt(v);
			a.setRadical(r == 2 ? MolAtom.RAD1 : r == 1 ? MolAtom.RAD2_SINGLET
				     : r == 3 ? MolAtom.RAD2_TRIPLET : MolAtom.RAD_OFF);
		    } else if (k.equals("VAL")) {
			int val = Integer.parseInt(v);
			a.setValenceProp(val < 0 ? 0 : val);
		    }
		}
		mol.add(a);
		atoms.add(a);
	    } else if (block == 3) { // index type extindex KEY=value KEY=(n ...) KEY="text"
		// Token 1 is the type; an unknown type gives no group, and its line is skipped.
		Sgroup sg = SgroupTypes.create(mol, s.split("\\s+")[1]);
		java.util.regex.Matcher kv = java.util.regex.Pattern
		    .compile("(\\w+)=(\\([^)]*\\)|\"(?:[^\"]|\"\")*\"|\\S+)").matcher(s);
		// Values are a parenthesized list, a quoted string using "" for a quote, or a bare token;
		// brackets and quotes are stripped and "" is undone. ATOMS=(3 1 2 5) adds atoms 1, 2 and
		// 5, skipping the leading count.
		while (sg != null && kv.find()) {
		    String k = kv.group(1), v = kv.group(2);
		    if (v.startsWith("(") || v.startsWith("\""))
			v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
		    if (k.equals("ATOMS")) {
			String[] ix = v.trim().split("\\s+");
			for (int i = 1; i < ix.length; ++i)
			    sg.addAtom((MolAtom) atoms.get(Integer.parseInt(ix[i]) - 1));
		    } else if (k.equals("LABEL")) {
			sg.setSubscript(v);
		    } else if (k.equals("CONNECT")) {
			sg.setConnectivity(v.equals("HH") ? Sgroup.CONN_HH
					   : v.equals("EU") ? Sgroup.CONN_EU : Sgroup.CONN_HT);
		    } else if (k.equals("FIELDNAME") && sg instanceof DataSgroup) {
			((DataSgroup) sg).setFieldName(v);
		    } else if (k.equals("FIELDDATA") && sg instanceof DataSgroup) {
			((DataSgroup) sg).setData(v);
		    }
		}
		// Groups without atoms are dropped, as in V2000.
		if (sg != null && sg.getAtomCount() > 0)
		    mol.addSgroup(sg);
	    } else if (block == 2) {
		String[] t = s.split("\\s+");
		if (t.length < 4)
		    throw new MolFormatException("Bad V3000 bond: " + s);
		int type = Integer.parseInt(t[1]);
		int a1 = Integer.parseInt(t[2]), a2 = Integer.parseInt(t[3]);
		if (a1 < 1 || a1 > atoms.size() || a2 < 1 || a2 > atoms.size())
		    throw new MolFormatException("Bad V3000 bond: " + s);
		int flags = type;
		// Only CFG options matter: for a single bond, 1 is up, 3 is down and 2 is wavy; for a
		// double bond, 2 is unspecified cis/trans.
		for (int i = 4; i < t.length; ++i) {
		    if (t[i].startsWith("CFG=")) {
			int c = Integer.parseInt(t[i].substring(4));
			if (type == 1)
			    flags |= (c == 1) ? MolBond.UP : (c == 3) ? MolBond.DOWN : (c == 2) ? MolBond.WAVY : 0;
			else if (type == 2 && c == 2)
			    flags |= MolBond.CTUNSPEC;
		    }
		}
		mol.add(new MolBond((MolAtom) atoms.get(a1 - 1), (MolAtom) atoms.get(a2 - 1), flags));
	    }
	}
	// A COUNTS line that disagrees with the atoms and bonds read is an error; without a COUNTS
	// line nothing is checked.
	if (counts != null && (atoms.size() != counts[0] || mol.getBondCount() != counts[1]))
	    throw new MolFormatException("V3000 COUNTS " + counts[0] + " " + counts[1] + ", but "
					 + atoms.size() + " atoms and " + mol.getBondCount() + " bonds");
    }

    /**
     * Makes an atom a link node repeated min to max times; its outer bonds are those to the two
     * outer atoms, kept as indexes into its bonds.
     */
    private static void setLinkNode(MolAtom a, int min, int max, MolAtom o1, MolAtom o2)
	throws MolFormatException {
	// Each outer bond is searched from the node's last bond backwards, so of two bonds to the same
	// atom the later one is used. An outer atom not bonded to the node throws.
	a.setMinRepetitions(min);
	a.setMaxRepetitions(max);
	MolAtom[] outer = {o1, o2};
	for (int k = 0; k < 2; ++k) {
	    int b = a.getBondCount() - 1;
	    while (b >= 0 && a.getBond(b).getOtherAtom(a) != outer[k])
		--b;
	    if (b < 0)
		throw new MolFormatException("Link node outer atom not bonded to the node");
	    a.setLinkNodeOuterAtom(k, b);
	}
    }

    /**
     * Reads one V3000 line without its "M  V30 " prefix, joining continued lines; null at M END.
     */
    private String readV30() throws IOException {
	StringBuffer sb = new StringBuffer();
	// Lines without the V30 prefix are skipped, and end of input throws through need. A line
	// ending in - continues on the next V30 line, so "1 C 0 0 -" followed by "0 0" gives "1 C 0 0
	// 0 0".
	for (;;) {
	    String s = need();
	    if (s.startsWith("M  END"))
		return null;
	    if (!s.startsWith("M  V30 "))
		continue;
	    s = s.substring(7);
	    if (s.endsWith("-")) {
		sb.append(s.substring(0, s.length() - 1));
		continue;
	    }
	    return sb.append(s).toString().trim();
	}
    }

    /**
     * Reads the SDfile data fields that follow the molfile, up to the end of the record.
     */
    private void readData(Molecule mol) throws IOException {
	String s;
	// Each field starts with a > line that holds <name>; other lines before it are skipped. Its
	// value lines run up to the next empty line and are joined with newlines.
	while ((s = input.readLine()) != null) {
	    if (s.startsWith("$$$$"))
		break;
	    if (!s.startsWith(">"))
		continue;
	    int lt = s.indexOf('<');
	    int gt = s.lastIndexOf('>');
	    // Header lines without a <...> name are skipped.
	    if (lt < 0 || gt < lt)
		continue;
	    String name = s.substring(lt + 1, gt);
	    StringBuffer sb = new StringBuffer();
	    while ((s = input.readLine()) != null && s.length() != 0) {
		if (sb.length() != 0)
		    sb.append('\n');
		sb.append(s);
	    }
	    mol.setProperty(name, sb.toString());
	    // End of input inside a value ends the record.
	    if (s == null)
		break;
	}
    }

    private static MolAtom newAtom(String sym) {
	if (sym.endsWith("]")) { // a V3000 atom list: [N,O] or NOT[N,O]
	    // The elements between the brackets, split at commas.
	    String[] e = sym.substring(sym.indexOf('[') + 1, sym.length() - 1).split(",");
	    int[] list = new int[e.length];
	    for (int i = 0; i < e.length; ++i)
		list[i] = MolAtom.numOf(e[i]);
	    MolAtom a = new MolAtom(sym.startsWith("NOT") ? MolAtom.NOTLIST : MolAtom.LIST);
	    a.setList(list);
	    return a;
	}
	if (sym.equals("R#"))
	    return new MolAtom(MolAtom.RGROUP);
	// Symbols with numOf 0 become pseudo atoms that keep the symbol as their alias; D and T also
	// get mass 2 and 3.
	int n = MolAtom.numOf(sym);
	MolAtom a = new MolAtom(n != 0 ? n : MolAtom.PSEUDO);
	if (n == 0)
	    a.setAliasstr(sym);
	else if (sym.equals("D"))
	    a.setMassno(2);
	else if (sym.equals("T"))
	    a.setMassno(3);
	return a;
    }

    /**
     * Any non-zero z gives 3; otherwise any non-zero x or y gives 2; all-zero coordinates or no
     * atoms give 0.
     */
    private static int guessDim(Molecule mol) {
	boolean xy = false;
	for (int i = 0; i < mol.getAtomCount(); ++i) {
	    MolAtom a = mol.getAtom(i);
	    if (a.getZ() != 0)
		return 3;
	    if (a.getX() != 0 || a.getY() != 0)
		xy = true;
	}
	return xy ? 2 : 0;
    }

    /**
     * Used for lines a record must have, so end of input becomes a format error instead of null.
     */
    private String need() throws IOException {
	String s = input.readLine();
	if (s == null)
	    throw new MolFormatException("Unexpected end of molfile");
	return s;
    }

    /**
     * Columns past the line end and blank fields read as 0, e.g. field("  5", 0, 6) is 5;
     * non-numbers throw a MolFormatException that names the line.
     */
    private static int field(String s, int from, int to) throws MolFormatException {
	if (from >= s.length())
	    return 0;
	String f = s.substring(from, Math.min(to, s.length())).trim();
	if (f.length() == 0)
	    return 0;
	try {
	    return Integer.parseInt(f);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad number \"" + f + "\" in line: " + s);
	}
    }

    private static double dbl(String s, int from, int to) throws MolFormatException {
	// Unlike field, the columns must exist, which readV2's length check ensures.
	String f = s.substring(from, to).trim();
	try {
	    return Double.parseDouble(f);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad coordinate \"" + f + "\" in line: " + s);
	}
    }
}
