/*
 * Writes CML text. open returns the XML declaration, which names the output charset, followed by
 * the root start tag. convert returns one molecule or reaction element for each molecule, and
 * close returns the root end tag. Each molecule element lists its properties, atoms, bonds and
 * S-groups. Atoms are numbered by position, and bonds and S-groups refer to them through those
 * numbers. A counter kept across calls gives every molecule element written an id. Subclasses
 * change the root tag through rootTag and switch on the MRV attribute names through isMrv.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.Locale;

/**
 * Writes CML: one molecule element (atoms, bonds, properties) or reaction element a molecule,
 * inside a cml root. {@link MrvExport} adds the MRV document wrappers and attributes.
 */
public class CMLExport extends MolExportModule {
    /**
     * This counter is never reset by open, so ids stay unique across the whole export, and
     * reaction components count too. It is used in ids such as "m1" and "m2sg3".
     */
    private int molCount;

    public Object open(String spec) throws MolExportException {
	// super.open splits the format and options. The charset in the declaration comes from
	// setEncoding, which must be called before.
	super.open(spec);
	return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + rootTag() + "\n";
    }

    public Object close() throws MolExportException {
	return "</cml>\n";
    }

    /** The root start tag. */
    protected String rootTag() {
	return "<cml xmlns=\"http://www.xml-cml.org/schema\">";
    }

    /** Whether atoms get the MRV attributes (mrvMap, mrvAlias, mrvPseudo). */
    protected boolean isMrv() {
	return false;
    }

    public Object convert(Molecule mol) throws MolExportException {
	StringBuffer sb = new StringBuffer();
	writeStructure(sb, mol, "");
	return sb.toString();
    }

    /**
     * Writes a molecule or reaction element, each line starting with an indent.
     */
    protected void writeStructure(StringBuffer sb, Molecule mol, String ind) {
	// Components are written in the order reactants, agents, products; list() leaves out an empty
	// list.
	if (mol instanceof RxnMolecule) {
	    RxnMolecule rxn = (RxnMolecule) mol;
	    sb.append(ind).append("<reaction");
	    attr(sb, "title", rxn.getName());
	    sb.append(">\n");
	    list(sb, "reactantList", rxn, RxnMolecule.REACTANTS, rxn.getReactantCount(), ind + "  ");
	    list(sb, "agentList", rxn, RxnMolecule.AGENTS, rxn.getAgentCount(), ind + "  ");
	    list(sb, "productList", rxn, RxnMolecule.PRODUCTS, rxn.getProductCount(), ind + "  ");
	    DPoint3[] arrow = rxn.getReactionArrow();
	    // The arrow is written only when both end points exist and are apart; a zero-length arrow
	    // is dropped.
	    if (arrow != null && arrow.length == 2 && arrow[0] != null && arrow[1] != null
		&& arrow[0].distance(arrow[1]) > 0) {
		sb.append(ind).append("  <arrow type=\"DEFAULT\" x1=\"").append(num(arrow[0].x))
		    .append("\" y1=\"").append(num(arrow[0].y)).append("\" x2=\"").append(num(arrow[1].x))
		    .append("\" y2=\"").append(num(arrow[1].y)).append("\"/>\n");
	    }
	    // The reaction's own properties come after its component lists.
	    properties(sb, mol, ind + "  ");
	    sb.append(ind).append("</reaction>\n");
	} else {
	    writeMolecule(sb, mol, ind);
	}
    }

    private void list(StringBuffer sb, String tag, RxnMolecule rxn, int type, int n, String ind) {
	if (n == 0)
	    return;
	sb.append(ind).append('<').append(tag).append(">\n");
	for (int i = 0; i < n; ++i) {
	    // Any type other than REACTANTS or PRODUCTS reads the agents.
	    Molecule m = (type == RxnMolecule.REACTANTS) ? rxn.getReactant(i)
		: (type == RxnMolecule.PRODUCTS) ? rxn.getProduct(i) : rxn.getAgent(i);
	    writeMolecule(sb, m, ind + "  ");
	}
	sb.append(ind).append("</").append(tag).append(">\n");
    }

    private void writeMolecule(StringBuffer sb, Molecule mol, String ind) {
	// The expanded form is written so that atoms of contracted abbreviation groups appear. All
	// indexOf calls below must use this molecule, which may be a copy.
	mol = SgroupTypes.expanded(mol);
	// The counter is incremented before use, so the first molecule is "m1".
	++molCount;
	sb.append(ind).append("<molecule");
	attr(sb, isMrv() ? "molID" : "id", "m" + molCount);
	attr(sb, "title", mol.getName());
	sb.append(">\n");
	properties(sb, mol, ind + "  ");
	int dim = mol.getDim();
	if (mol.getAtomCount() > 0) {
	    sb.append(ind).append("  <atomArray>\n");
	    for (int i = 0; i < mol.getAtomCount(); ++i) {
		MolAtom a = mol.getAtom(i);
		// Atom ids are 1-based positions, so the first atom is "a1". The bond and S-group
		// references below use indexOf + 1, which matches this numbering.
		sb.append(ind).append("    <atom id=\"a").append(i + 1).append('"');
		writeAtom(sb, a, dim);
		sb.append("/>\n");
	    }
	    sb.append(ind).append("  </atomArray>\n");
	}
	if (mol.getBondCount() > 0) {
	    sb.append(ind).append("  <bondArray>\n");
	    for (int i = 0; i < mol.getBondCount(); ++i) {
		MolBond b = mol.getBond(i);
		sb.append(ind).append("    <bond id=\"b").append(i + 1).append("\" atomRefs2=\"a")
		    .append(mol.indexOf(b.getAtom1()) + 1).append(" a").append(mol.indexOf(b.getAtom2()) + 1)
		    .append("\" order=\"").append(b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType()))
		    .append('"');
		// Only wedge up and down produce a bondStereo child ("W" or "H"); any other stereo flag
		// gives an empty bond element.
		int st = b.getFlags() & MolBond.STEREO1_MASK;
		if (st == MolBond.UP || st == MolBond.DOWN)
		    sb.append("><bondStereo>").append(st == MolBond.UP ? "W" : "H").append("</bondStereo></bond>\n");
		else
		    sb.append("/>\n");
	    }
	    sb.append(ind).append("  </bondArray>\n");
	}
	for (int k = 0; k < mol.getSgroupCount(); ++k) {
	    Sgroup sg = mol.getSgroup(k);
	    String role = SgroupTypes.mrvRole(sg.getType());
	    // S-groups with a type that has no MRV role, and groups without atoms, are skipped.
	    if (role == null || sg.getAtomCount() == 0)
		continue;
	    StringBuffer refs = new StringBuffer();
	    for (int i = 0; i < sg.getAtomCount(); ++i)
		refs.append(i > 0 ? " a" : "a").append(mol.indexOf(sg.getAtom(i)) + 1);
	    sb.append(ind).append("  <molecule");
	    // k counts skipped S-groups too, so the third S-group of molecule "m2" is "m2sg3" even if
	    // an earlier one was skipped.
	    attr(sb, isMrv() ? "molID" : "id", "m" + molCount + "sg" + (k + 1));
	    attr(sb, "role", role);
	    attr(sb, "atomRefs", refs.toString());
	    if (sg.getSubscript().length() != 0)
		attr(sb, "title", sg.getSubscript());
	    if (sg.getType() == Sgroup.ST_SRU)
		attr(sb, "connect", new String[] {"eu", "hh", "ht"}[sg.getConnectivity()]);
	    if (sg instanceof DataSgroup) {
		attr(sb, "fieldName", ((DataSgroup) sg).getFieldName());
		attr(sb, "fieldData", ((DataSgroup) sg).getData());
		attr(sb, "units", ((DataSgroup) sg).getUnits());
	    }
	    sb.append("/>\n");
	}
	sb.append(ind).append("</molecule>\n");
    }

    private void writeAtom(StringBuffer sb, MolAtom a, int dim) {
	int n = a.getAtno();
	// "R" is written for an R-group atom, the periodic symbol for a real element, and "*" for
	// anything else.
	String el;
	if (n == MolAtom.RGROUP)
	    el = "R";
	else if (PeriodicSystem.isElement(n))
	    el = PeriodicSystem.getSymbol(n);
	else
	    el = "*";
	sb.append(" elementType=\"").append(el).append('"');
	if (n == MolAtom.RGROUP)
	    sb.append(" rgroupRef=\"").append(a.getRgroup()).append('"');
	// Pseudo atoms carry mrvPseudo in both modes; other aliases are written only for MRV. attr
	// drops null values.
	if (n == MolAtom.PSEUDO)
	    attr(sb, "mrvPseudo", a.getAliasstr());
	else if (isMrv())
	    attr(sb, "mrvAlias", a.getAliasstr());
	if (a.getCharge() != 0)
	    sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
	// MRV names the attribute "isotope" and plain CML "isotopeNumber"; the importer accepts both.
	if (a.getMassno() > 0)
	    sb.append(isMrv() ? " isotope=\"" : " isotopeNumber=\"").append(a.getMassno()).append('"');
	int r = a.getRadical();
	if (r != MolAtom.RAD_OFF) {
	    // A radical code outside the four known ones maps to null, so no attribute is written.
	    String rs = (r == MolAtom.RAD1) ? "monovalent" : (r == MolAtom.RAD2) ? "divalent"
		: (r == MolAtom.RAD2_SINGLET) ? "divalent1" : (r == MolAtom.RAD2_TRIPLET) ? "divalent3" : null;
	    attr(sb, "radical", rs);
	}
	// hydrogenCount is written only when the implicit count is fixed or a valence property is set.
	if (a.isImplicitHcountFixed() || a.getValenceProp() >= 0)
	    sb.append(" hydrogenCount=\"").append(a.getHcount()).append('"');
	if (a.getAtomMap() > 0)
	    sb.append(" mrvMap=\"").append(a.getAtomMap()).append('"');
	// Coordinates are written only for dimension 2 or 3; a 0D molecule gets none.
	if (dim == 3) {
	    sb.append(" x3=\"").append(num(a.getX())).append("\" y3=\"").append(num(a.getY()))
		.append("\" z3=\"").append(num(a.getZ())).append('"');
	} else if (dim == 2) {
	    sb.append(" x2=\"").append(num(a.getX())).append("\" y2=\"").append(num(a.getY())).append('"');
	}
    }

    private void properties(StringBuffer sb, Molecule mol, String ind) {
	// Properties with null values are skipped. The list is opened at the first non-null value, so
	// there is never an empty propertyList.
	String[] keys = mol.getPropertyKeys();
	boolean any = false;
	for (int i = 0; i < keys.length; ++i) {
	    String v = mol.getProperty(keys[i]);
	    if (v == null)
		continue;
	    if (!any)
		sb.append(ind).append("<propertyList>\n");
	    any = true;
	    sb.append(ind).append("  <property");
	    attr(sb, "dictRef", keys[i]);
	    attr(sb, "title", keys[i]);
	    // The key serves as both dictRef and title. The value goes into CDATA so that markup in it
	    // survives.
	    sb.append("><scalar>").append(cdata(v)).append("</scalar></property>\n");
	}
	if (any)
	    sb.append(ind).append("</propertyList>\n");
    }

    /** Writes an attribute unless its value is null. */
    protected static void attr(StringBuffer sb, String name, String value) {
	if (value == null)
	    return;
	sb.append(' ').append(name).append("=\"");
	for (int i = 0; i < value.length(); ++i) {
	    char c = value.charAt(i);
	    if (c == '&')
		sb.append("&amp;");
	    else if (c == '<')
		sb.append("&lt;");
	    else if (c == '>')
		sb.append("&gt;");
	    else if (c == '"' || c == '\'' || c < ' ')
		sb.append("&#").append((int) c).append(';');
	    else
		sb.append(c);
	}
	sb.append('"');
    }

    private static String cdata(String v) {
	// a "]]>" in the text ends the section and goes on in the next one
	return "<![CDATA[" + v.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private static String num(double d) {
	// Four decimals in US locale, so the decimal mark is always '.', e.g. 1.5 gives "1.5000".
	return String.format(Locale.US, "%.4f", d);
    }
}
