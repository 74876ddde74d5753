/*
 * Reads one CML or MRV record for each readMol call. createMol looks up to 50 lines ahead to
 * choose between a reaction and a molecule, and keeps those lines in a shared list. The per-call
 * XML reader drains that list before reading the stream, and puts lines back into it. The reader
 * skips tags until the first reaction or molecule element and fills the given object from it. Any
 * property list met before that goes onto the object. Inside a molecule, atoms are recorded by id
 * so that bonds and S-groups can refer to them. Hydrogen counts are applied only after the whole
 * molecule has been read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.SgroupTypes;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads CML: a molecule (atoms as atom elements or as atomArray attribute arrays, bonds, a
 * property list) or a reaction (reactant, agent and product lists, arrow). MRV is read the same
 * way ({@link MrvImport}); the MDocument wrapper of MRV is passed through.
 */
public class CMLImport extends MolImportModule {
    /** Lines read ahead by createMol, given again to the XML reader. */
    private final List pushed = new ArrayList();

    /**
     * Creates a reaction for a record holding a reaction element and a molecule otherwise.
     */
    public Molecule createMol() {
	try {
	    boolean rxn = false;
	    // lines read ahead before (by an earlier call) are looked at again
	    for (int i = 0; i < pushed.size(); ++i)
		rxn |= ((String) pushed.get(i)).indexOf("<reaction") >= 0;
	    String s;
	    // The look-ahead stops after 50 lines, at a reaction tag, or at the first line with a
	    // molecule tag. A molecule seen first means the record is a plain molecule.
	    while (!rxn && pushed.size() < 50 && (s = input.readLine()) != null) {
		// the stream puts back one line only, so the reader gets the lines read ahead first
		pushed.add(s);
		if (s.indexOf("<reaction") >= 0)
		    rxn = true;
		if (s.indexOf("<molecule") >= 0)
		    break;
	    }
	    // A read error is swallowed here and a plain Molecule is returned.
	    if (rxn)
		return new RxnMolecule();
	} catch (IOException ex) {
	    // readMol reports it
	}
	return new Molecule();
    }

    public boolean readMol(Molecule mol) throws IOException {
	// A fresh reader is made for each record; only the pushed lines carry over from one record to
	// the next.
	Reader r = new Reader();
	r.start(input);
	return r.read(mol);
    }

    /**
     * The XML reader of one record.
     */
    private class Reader extends XmlImport {
	/**
	 * Maps an atom's id attribute to its atom. It is replaced by each readMolecule, so bonds and
	 * S-groups resolve only atoms of the same molecule element.
	 */
	private Map atomIds;

	void start(PositionedInputStream is) throws IOException {
	    initImport(is);
	}

	private String lastLine;

	protected String readLine() throws IOException {
	    // The last line is kept so that putBackLine can put it back at the front of the shared
	    // list, ahead of any lines createMol read ahead.
	    lastLine = !pushed.isEmpty() ? (String) pushed.remove(0) : super.readLine();
	    return lastLine;
	}

	protected void putBackLine() {
	    pushed.add(0, lastLine);
	}

	boolean read(Molecule mol) throws IOException {
	    String tag;
	    while ((tag = readNextTag(null)) != null) {
		String local = local(tag);
		// A real end tag is skipped; a self-closing tag counts as an opening tag.
		if (isTagClosing() && !isTagSingle())
		    continue;
		// The first reaction or molecule element ends the record. A molecule element given to a
		// reaction object, or the reverse, is an error.
		if (local.equals("reaction")) {
		    if (!(mol instanceof RxnMolecule))
			throw new MolFormatException("Reaction read into a molecule");
		    readReaction((RxnMolecule) mol, isTagSingle());
		    return true;
		}
		if (local.equals("molecule")) {
		    if (mol instanceof RxnMolecule)
			throw new MolFormatException("Molecule read into a reaction");
		    readMolecule(mol, isTagSingle());
		    return true;
		}
		if (local.equals("propertyList") && !isTagSingle())
		    readPropertyList(mol);
	    }
	    // Returns false when no structure element comes before the end of the input.
	    return false;
	}

	private void readReaction(RxnMolecule rxn, boolean single) throws IOException {
	    String title = getTagProperty("title");
	    if (title != null)
		rxn.setName(title);
	    if (single)
		return;
	    // Molecules before any list element count as reactants. Since end tags are skipped, the
	    // type stays the same after a list closes.
	    int type = RxnMolecule.REACTANTS;
	    String tag;
	    while ((tag = readNextTag(null)) != null) {
		String local = local(tag);
		boolean closing = isTagClosing() && !isTagSingle();
		if (closing) {
		    if (local.equals("reaction"))
			return;
		    continue;
		}
		if (local.equals("reactantList"))
		    type = RxnMolecule.REACTANTS;
		else if (local.equals("productList"))
		    type = RxnMolecule.PRODUCTS;
		else if (local.equals("agentList"))
		    type = RxnMolecule.AGENTS;
		else if (local.equals("molecule")) {
		    Molecule m = new Molecule();
		    readMolecule(m, isTagSingle());
		    rxn.addComponent(m, type, true);
		} else if (local.equals("arrow")) {
		    // Missing coordinates read as 0, but the arrow is set only when x1 is present.
		    double[] x = {dbl("x1"), dbl("y1"), dbl("x2"), dbl("y2")};
		    if (getTagProperty("x1") != null)
			rxn.setReactionArrow(new DPoint3[] {new DPoint3(x[0], x[1], 0),
							    new DPoint3(x[2], x[3], 0)});
		    if (!isTagSingle())
			skipTag(tag, null);
		} else if (local.equals("propertyList") && !isTagSingle()) {
		    readPropertyList(rxn);
		}
	    }
	    // Reaching the end of the input before </reaction> is an error.
	    throw new MolFormatException("Unexpected end of file in <reaction>");
	}

	private void readMolecule(Molecule mol, boolean single) throws IOException {
	    String title = getTagProperty("title");
	    if (title != null)
		mol.setName(title);
	    // hcounts holds (atom, hydrogenCount) pairs, applied after the loop.
	    atomIds = new HashMap();
	    int dim = 0;
	    List hcounts = new ArrayList();
	    if (!single) {
		String tag;
		for (;;) {
		    tag = readNextTag(null);
		    if (tag == null)
			throw new MolFormatException("Unexpected end of file in <molecule>");
		    String local = local(tag);
		    boolean closing = isTagClosing() && !isTagSingle();
		    if (closing) {
			if (local.equals("molecule"))
			    break;
			continue;
		    }
		    if (local.equals("atomArray")) {
			dim = Math.max(dim, readAtomArray(mol, hcounts));
		    } else if (local.equals("atom")) {
			dim = Math.max(dim, readAtom(mol, attrs(), hcounts));
			if (!isTagSingle())
			    skipTag(tag, null);
		    } else if (local.equals("bond")) {
			readBond(mol, tag);
		    } else if (local.equals("propertyList") && !isTagSingle()) {
			readPropertyList(mol);
		    } else if (local.equals("molecule")) {
			String role = getTagProperty("role");
			if (role != null)
			    readSgroup(mol, role);
			// Nested content of an S-group element is skipped.
			if (!isTagSingle())
			    skipTag(tag, null); // inner structure of an S-group, not kept
		    }
		}
	    }
	    // Implicit H is the given hydrogenCount minus the atom's explicit H count, never below 0.
	    // For example, hydrogenCount 3 with one explicit H gives 2. This runs after all atoms and
	    // bonds are read.
	    for (int i = 0; i < hcounts.size(); ++i) {
		Object[] o = (Object[]) hcounts.get(i);
		MolAtom a = (MolAtom) o[0];
		int h = ((Integer) o[1]).intValue() - a.getExplicitHcount();
		a.setImplicitHcount(Math.max(0, h));
	    }
	    // The dimension is the highest among the atoms, so one 3D atom makes the molecule 3D.
	    mol.setDim(dim);
	}

	/**
	 * Reads an atomArray: attribute arrays (one value an atom) or atom children.
	 * @return the dimension of the coordinates read
	 */
	private int readAtomArray(Molecule mol, List hcounts) throws IOException {
	    // The array form is used when atomID is present, e.g. atomID="a1 a2" with elementType="C
	    // O" gives two atoms.
	    String ids = getTagProperty("atomID");
	    int dim = 0;
	    if (ids != null) {
		String[] keys = {"atomID", "elementType", "formalCharge", "isotope", "isotopeNumber",
				 "hydrogenCount", "radical", "mrvAlias", "mrvMap", "mrvPseudo",
				 "rgroupRef", "x2", "y2", "x3", "y3", "z3"};
		String[][] vals = new String[keys.length][];
		int n = split(ids).length;
		for (int k = 0; k < keys.length; ++k) {
		    String v = getTagProperty(keys[k]);
		    if (v != null) {
			vals[k] = split(v);
			// Every array attribute that is present must have exactly one value for each atom id.
			if (vals[k].length != n)
			    throw new MolFormatException("atomArray " + keys[k] + " has "
							 + vals[k].length + " values for " + n + " atoms");
		    }
		}
		for (int i = 0; i < n; ++i) {
		    Map m = new HashMap();
		    for (int k = 0; k < keys.length; ++k)
			if (vals[k] != null)
			    m.put(keys[k].toLowerCase(), vals[k][i]);
		    m.put("id", m.get("atomid"));
		    dim = Math.max(dim, readAtom(mol, m, hcounts));
		}
	    }
	    // A non-self-closing atomArray may also hold atom children; these are added after the
	    // array atoms.
	    if (!isTagSingle()) {
		String tag;
		while ((tag = readNextTag(null)) != null) {
		    if (isTagClosing() && !isTagSingle()) {
			if (local(tag).equals("atomArray"))
			    return dim;
			continue;
		    }
		    if (local(tag).equals("atom")) {
			dim = Math.max(dim, readAtom(mol, attrs(), hcounts));
			if (!isTagSingle())
			    skipTag(tag, null);
		    }
		}
		throw new MolFormatException("Unexpected end of file in <atomArray>");
	    }
	    return dim;
	}

	private int readAtom(Molecule mol, Map at, List hcounts) throws MolFormatException {
	    String el = (String) at.get("elementtype");
	    String id = (String) at.get("id");
	    if (el == null || id == null)
		throw new MolFormatException("Atom without id or elementType");
	    MolAtom a;
	    String pseudo = (String) at.get("mrvpseudo");
	    // An mrvPseudo of "0" counts as absent; otherwise a pseudo atom takes priority over
	    // elementType.
	    if (pseudo != null && !pseudo.equals("0")) {
		a = new MolAtom(MolAtom.PSEUDO);
		a.setAliasstr(pseudo);
	    } else if (el.equals("R")) {
		a = new MolAtom(MolAtom.RGROUP);
		a.setRgroup(num(at, "rgroupref"));
	    } else {
		int n = MolAtom.numOf(el);
		// MolAtom.numOf returning 0 is taken to mean an unknown symbol.
		if (n == 0)
		    throw new MolFormatException("Unknown element: " + el);
		a = new MolAtom(n);
		// D and T get mass numbers 2 and 3; an isotope attribute read below overrides them.
		if (el.equals("D"))
		    a.setMassno(2);
		else if (el.equals("T"))
		    a.setMassno(3);
	    }
	    a.setCharge(num(at, "formalcharge"));
	    // When both isotope and isotopeNumber are given, the larger value wins.
	    int iso = Math.max(num(at, "isotope"), num(at, "isotopenumber"));
	    if (iso > 0)
		a.setMassno(iso);
	    String rad = (String) at.get("radical");
	    if (rad != null)
		a.setRadical(rad.equals("monovalent") ? MolAtom.RAD1 : rad.equals("divalent") ? MolAtom.RAD2
			     : rad.equals("divalent1") ? MolAtom.RAD2_SINGLET
			     : rad.equals("divalent3") ? MolAtom.RAD2_TRIPLET : MolAtom.RAD_OFF);
	    String alias = (String) at.get("mrvalias");
	    if (alias != null && !alias.equals("0"))
		a.setAliasstr(alias);
	    int map = num(at, "mrvmap");
	    if (map > 0)
		a.setAtomMap(map);
	    int dim = 0;
	    // 3D coordinates take priority over 2D. A missing y or z makes Double.parseDouble(null)
	    // throw, which coord reports as a bad coordinate.
	    if (at.get("x3") != null) {
		a.setXYZ(coord(at, "x3"), coord(at, "y3"), coord(at, "z3"));
		dim = 3;
	    } else if (at.get("x2") != null) {
		a.setXYZ(coord(at, "x2"), coord(at, "y2"), 0);
		dim = 2;
	    }
	    String h = (String) at.get("hydrogencount");
	    if (h != null)
		hcounts.add(new Object[] {a, Integer.valueOf(num(at, "hydrogencount"))});
	    mol.add(a);
	    // Of two atoms with the same id, both are added, but only the later one can be referred
	    // to.
	    atomIds.put(id, a);
	    return dim;
	}

	private void readBond(Molecule mol, String tag) throws IOException {
	    String refs = getTagProperty("atomRefs2");
	    String order = getTagProperty("order");
	    if (refs == null || order == null)
		throw new MolFormatException("Bond without atomRefs2 or order");
	    String[] r = split(refs);
	    // atomRefs2 must hold exactly two ids, each of an atom already read.
	    MolAtom a1 = (r.length == 2) ? (MolAtom) atomIds.get(r[0]) : null;
	    MolAtom a2 = (r.length == 2) ? (MolAtom) atomIds.get(r[1]) : null;
	    if (a1 == null || a2 == null)
		throw new MolFormatException("Bond to an unknown atom: " + refs);
	    // Letters A, S, D and T are accepted, as is a plain integer; e.g. "D" and "2" both give a
	    // double bond.
	    int type = order.equals("A") ? MolBond.AROMATIC : order.equals("S") ? 1
		: order.equals("D") ? 2 : order.equals("T") ? 3 : -1;
	    if (type < 0) {
		try {
		    type = Integer.parseInt(order);
		} catch (NumberFormatException ex) {
		    throw new MolFormatException("Bad bond order: " + order);
		}
	    }
	    MolBond b = new MolBond(a1, a2, type);
	    mol.add(b);
	    // Only a bond element that is not self-closing can carry a bondStereo child.
	    if (isTagSingle())
		return;
	    String t;
	    while ((t = readNextTag(null)) != null) {
		if (isTagClosing() && !isTagSingle()) {
		    if (local(t).equals("bond"))
			return;
		    continue;
		}
		if (local(t).equals("bondStereo") && !isTagSingle()) {
		    String st = readData(null).trim();
		    // "W" maps to up and "H" to down, the reverse of the mapping the exporter uses.
		    if (st.equals("W"))
			b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
		    else if (st.equals("H"))
			b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
		}
	    }
	    throw new MolFormatException("Unexpected end of file in <bond>");
	}

	/**
	 * Reads an S-group given by its role and the atoms it refers to.
	 */
	private void readSgroup(Molecule mol, String role) throws MolFormatException {
	    String refs = getTagProperty("atomRefs");
	    Sgroup sg = SgroupTypes.create(mol, role);
	    // An unknown role, or a missing atomRefs, drops the S-group without an error.
	    if (sg == null || refs == null)
		return;
	    String[] r = split(refs);
	    for (int i = 0; i < r.length; ++i) {
		MolAtom a = (MolAtom) atomIds.get(r[i]);
		if (a == null)
		    throw new MolFormatException("S-group of an unknown atom: " + r[i]);
		sg.addAtom(a);
	    }
	    String title = getTagProperty("title");
	    if (title != null)
		sg.setSubscript(title);
	    String conn = getTagProperty("connect");
	    if (conn != null)
		sg.setConnectivity(conn.equals("hh") ? Sgroup.CONN_HH : conn.equals("eu") ? Sgroup.CONN_EU : Sgroup.CONN_HT);
	    if (sg instanceof DataSgroup) {
		((DataSgroup) sg).setFieldName(getTagProperty("fieldName"));
		((DataSgroup) sg).setData(getTagProperty("fieldData"));
		((DataSgroup) sg).setUnits(getTagProperty("units"));
	    }
	    mol.addSgroup(sg);
	}

	private void readPropertyList(Molecule mol) throws IOException {
	    String tag;
	    String title = null;
	    while ((tag = readNextTag(null)) != null) {
		String local = local(tag);
		if (isTagClosing() && !isTagSingle()) {
		    if (local.equals("propertyList"))
			return;
		    continue;
		}
		if (local.equals("property")) {
		    // title is preferred over dictRef. The name stays in effect for later scalars until
		    // the next property element.
		    title = getTagProperty("title");
		    if (title == null)
			title = getTagProperty("dictRef");
		} else if (local.equals("scalar") && title != null && !isTagSingle()) {
		    mol.setProperty(title, readData(null));
		}
	    }
	    throw new MolFormatException("Unexpected end of file in <propertyList>");
	}

	private Map attrs() {
	    java.util.Properties p = new java.util.Properties();
	    addTagProperties(p);
	    // The tag's attributes are copied into a map for readAtom.
	    return new HashMap(p);
	}

	private double dbl(String name) throws IOException {
	    String v = getTagProperty(name);
	    try {
		// A missing attribute reads as 0.
		return (v != null) ? Double.parseDouble(v) : 0;
	    } catch (NumberFormatException ex) {
		throw new MolFormatException("Bad number in " + name + ": " + v);
	    }
	}
    }

    private static String local(String tag) {
	// Strips a namespace prefix: "cml:molecule" gives "molecule". Without a colon, indexOf returns
	// -1 and the whole tag is kept.
	return tag.substring(tag.indexOf(':') + 1);
    }

    private static String[] split(String s) {
	// Splits on whitespace; an empty or blank string gives no tokens.
	StringTokenizer st = new StringTokenizer(s);
	String[] r = new String[st.countTokens()];
	for (int i = 0; i < r.length; ++i)
	    r[i] = st.nextToken();
	return r;
    }

    private static int num(Map at, String key) throws MolFormatException {
	String v = (String) at.get(key);
	// A missing value or "0" gives 0, and a leading '+' is dropped, e.g. "+1" gives 1.
	if (v == null || v.equals("0"))
	    return 0;
	try {
	    return Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
	} catch (NumberFormatException ex) {
	    throw new MolFormatException("Bad number in " + key + ": " + v);
	}
    }

    private static double coord(Map at, String key) throws MolFormatException {
	String v = (String) at.get(key);
	try {
	    // A null or malformed value both end in a MolFormatException.
	    return Double.parseDouble(v);
	} catch (RuntimeException ex) {
	    throw new MolFormatException("Bad coordinate in " + key + ": " + v);
	}
    }
}
