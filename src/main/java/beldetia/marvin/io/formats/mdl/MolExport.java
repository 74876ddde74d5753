/*
 * Turns Molecule objects into MDL text. open reads the format name and options into flags, and
 * each later convert call returns one record string. convert picks the rxnfile, Rgfile or molfile
 * writer, then appends SDfile or RDfile data fields taken from the molecule properties. All three
 * writers go through writeCtab, which chooses a V2000 or V3000 connection table. Fixed-column
 * fields are right-aligned by pad, and the column layouts are the ones MolImport parses, e.g. the
 * dimension code at characters 20-21 of the program line. The flags are instance state, so open
 * and option parsing must come before convert.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.SgroupTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes MDL molfiles, SDfile records (with the molecule properties as data fields), rxnfiles,
 * RDfiles and Rgfiles (rgf: an R-group query; in V3000 its R-groups are RGROUP blocks).
 * Options: V3 (V3000 connection tables), V2, a (aromatize), -a (Kekule form).
 */
public class MolExport extends MolExportModule {
    /**
     * True for V3000 tables; set by open for ':V3' specs or by the V3 option, and cleared by V2.
     * Even when false, writeCtab uses V3000 for tables with more than 999 atoms or bonds.
     */
    private boolean v3;
    /** 1: aromatize, -1: dearomatize, 0: as the bonds are */
    private int aromatic;
    /**
     * Format flags set by open: sdf and rdf choose which data-field trailer convert appends, and
     * rgf selects the V2000 Rgfile layout.
     */
    private boolean sdf;
    private boolean rdf;
    private boolean rgf;

    /**
     * The format flags are derived after super.open has set format. For RDfiles the $RDFILE line
     * and a $DATM timestamp are returned instead of the value from super.open, and the ':V3' check
     * below is not reached for them.
     */
    public Object open(String spec) throws MolExportException {
	Object o = super.open(spec);
	sdf = format.equalsIgnoreCase("sdf") || format.equalsIgnoreCase("cssdf");
	rdf = format.equalsIgnoreCase("rdf") || format.equalsIgnoreCase("csrdf");
	rgf = format.equalsIgnoreCase("rgf");
	if (rdf)
	    return "$RDFILE 1\n$DATM    " + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).format(new Date()) + "\n";
	if (format.indexOf(":V3") >= 0 || spec.startsWith("mol:V3") || spec.startsWith("rgf:V3"))
	    v3 = true;
	return o;
    }

    /**
     * Consumes one option starting at idx and returns the index just past it. For "V3a", the call
     * at 0 sets v3 and returns 2, and the next call at 2 sets aromatic and returns 3. Text
     * matching none of the four options goes to the superclass.
     */
    protected int parseOption(String param, int idx) {
	if (param.startsWith("V3", idx)) {
	    v3 = true;
	    return idx + 2;
	}
	if (param.startsWith("V2", idx)) {
	    v3 = false;
	    return idx + 2;
	}
	if (param.startsWith("-a", idx)) {
	    aromatic = -1;
	    return idx + 2;
	}
	if (param.charAt(idx) == 'a') {
	    aromatic = 1;
	    return idx + 1;
	}
	return super.parseOption(param, idx);
    }

    /**
     * Aromatizing changes bonds, so it is done on a clone and the caller's molecule keeps its
     * bonds; with aromatic 0 the molecule itself is written.
     */
    public Object convert(Molecule mol) throws MolExportException {
	if (aromatic != 0) {
	    mol = mol.cloneMolecule();
	    if (aromatic > 0)
		mol.aromatize();
	    else
		mol.dearomatize();
	}
	StringBuffer sb = new StringBuffer();
	if (rdf)
	    sb.append(mol instanceof RxnMolecule ? "$RFMT\n" : "$MFMT\n");
	// A V3000 Rgfile (rgf with v3) takes the molfile branch; writeV3 then adds RGROUP blocks when
	// the table it writes is an RgMolecule.
	if (mol instanceof RxnMolecule)
	    writeRxn(sb, (RxnMolecule) mol);
	else if (rgf && !v3 && mol instanceof RgMolecule)
	    writeRgfile(sb, (RgMolecule) mol);
	else
	    writeMolfile(sb, mol);
	// RDfile fields are "$DTYPE name" and "$DATUM value" pairs; as for SDfiles, properties with a
	// null value are skipped.
	if (rdf) {
	    String[] keys = mol.getPropertyKeys();
	    for (int i = 0; i < keys.length; ++i) {
		String v = mol.getProperty(keys[i]);
		if (v != null)
		    sb.append("$DTYPE ").append(keys[i]).append("\n$DATUM ").append(v).append('\n');
	    }
	}
	if (sdf) {
	    String[] keys = mol.getPropertyKeys();
	    for (int i = 0; i < keys.length; ++i) {
		String v = mol.getProperty(keys[i]);
		if (v == null)
		    continue;
		sb.append(">  <").append(keys[i]).append(">\n");
		// Each SD value is followed by exactly one empty line: a value already ending in a newline
		// gets one more, others get two, so readData's stop at an empty line comes right after the
		// value.
		sb.append(v).append(v.endsWith("\n") ? "\n" : "\n\n");
	    }
	    sb.append("$$$$\n");
	}
	return sb.toString();
    }

    /**
     * Rxnfile layout: $RXN, the name, a program line with dimension code 0D, an empty comment
     * line, then the counts line. The agent count is written only when non-zero, e.g. 2 reactants
     * and 1 product give "  2  1". Each component then follows as a $MOL block: reactants first,
     * then products, then agents.
     */
    private void writeRxn(StringBuffer sb, RxnMolecule rxn) throws MolExportException {
	if (v3)
	    throw new MolExportException("V3000 rxnfiles are not supported");
	sb.append("$RXN\n").append(name(rxn)).append('\n').append(programLine(0)).append("\n\n");
	int nr = rxn.getReactantCount(), np = rxn.getProductCount(), na = rxn.getAgentCount();
	sb.append(pad(nr, 3)).append(pad(np, 3));
	if (na > 0)
	    sb.append(pad(na, 3));
	sb.append('\n');
	for (int i = 0; i < nr; ++i)
	    writeMolfile(sb.append("$MOL\n"), rxn.getReactant(i));
	for (int i = 0; i < np; ++i)
	    writeMolfile(sb.append("$MOL\n"), rxn.getProduct(i));
	for (int i = 0; i < na; ++i)
	    writeMolfile(sb.append("$MOL\n"), rxn.getAgent(i));
    }

    /**
     * Writes an Rgfile: the header, the root, and each R-group with a table per member.
     */
    private void writeRgfile(StringBuffer sb, RgMolecule mol) {
	// Rgfile header and root table; the program line carries the root's dimension.
	sb.append("$MDL  REV  1\n$MOL\n$HDR\n").append(name(mol)).append('\n')
	    .append(programLine(mol.getDim())).append("\n\n$END HDR\n$CTAB\n");
	writeCtab(sb, mol);
	sb.append("$END CTAB\n");
	for (int i = 0; i < mol.getRgroupCount(); ++i) {
	    // Each R-group: $RGP, its number right-aligned in 4 columns, then one $CTAB block per
	    // member.
	    sb.append("$RGP\n").append(pad(mol.getRgroupId(i), 4)).append('\n');
	    for (int j = 0; j < mol.getRgroupMemberCount(i); ++j)
		writeCtab(sb.append("$CTAB\n"), mol.getRgroupMember(i, j)).append("$END CTAB\n");
	    sb.append("$END RGP\n");
	}
	sb.append("$END MOL\n");
    }

    /**
     * Molfile header lines: name, program line and an empty comment line, then the table.
     */
    private void writeMolfile(StringBuffer sb, Molecule mol) {
	sb.append(name(mol)).append('\n');
	sb.append(programLine(mol.getDim())).append('\n');
	sb.append('\n');
	writeCtab(sb, mol);
    }

    /** Writes a connection table from its counts line to M  END. */
    private StringBuffer writeCtab(StringBuffer sb, Molecule mol) {
	// The table is written from the molecule returned by SgroupTypes.expanded, not from the
	// argument itself.
	mol = SgroupTypes.expanded(mol);
	if (v3 || mol.getAtomCount() > 999 || mol.getBondCount() > 999) // V2000 counts have 3 digits
	    writeV3(sb, mol);
	else
	    writeV2(sb, mol);
	return sb.append("M  END\n");
    }

    private void writeV2(StringBuffer sb, Molecule mol) {
	int na = mol.getAtomCount(), nb = mol.getBondCount();
	// Counts line: atoms in columns 0-2, bonds in 3-5, and the chiral flag in 12-14 (1 for
	// absolute stereo); readV2 reads these same columns.
	sb.append(pad(na, 3)).append(pad(nb, 3)).append("  0  0").append(mol.isAbsStereo() ? "  1" : "  0")
	    .append("  0            999 V2000\n");
	// Property entries are collected as {1-based atom, value} pairs while the atom block is
	// written and are emitted after the bond block. Link node, alias and list lines are buffered
	// for the same reason.
	java.util.List chg = new java.util.ArrayList(), iso = new java.util.ArrayList(),
	    rad = new java.util.ArrayList(), rgp = new java.util.ArrayList(), apo = new java.util.ArrayList();
	StringBuffer lin = new StringBuffer();
	StringBuffer alias = new StringBuffer();
	for (int i = 0; i < na; ++i) {
	    MolAtom a = mol.getAtom(i);
	    // Atom line columns: three 10-wide coordinates and a space (0-30), the symbol left-aligned
	    // in 31-33, a mass difference of 0 in 34-35, the charge code in 36-38, the valence in
	    // 48-50 and the atom map in 60-62. These are the columns readV2 parses.
	    sb.append(coord(a.getX())).append(coord(a.getY())).append(coord(a.getZ())).append(' ');
	    String sym = symbol(a);
	    sb.append(sym);
	    for (int k = sym.length(); k < 3; ++k)
		sb.append(' ');
	    int c = a.getCharge();
	    // The charge code is 4 minus the charge for charges -3 to +3, so +1 gives 3 and -2 gives
	    // 6. Other charges get 0 here and are carried only by M  CHG. Code 4 marks RAD1 when the
	    // atom is uncharged.
	    int ccc = (c >= -3 && c <= 3 && c != 0) ? 4 - c : 0;
	    if (ccc == 0 && a.getRadical() == MolAtom.RAD1)
		ccc = 4;
	    sb.append(" 0").append(pad(ccc, 3)).append("  0  0  0").append(pad(valence(a), 3))
		.append("  0  0  0").append(pad(a.getAtomMap(), 3)).append("  0  0\n");
	    if (c != 0)
		chg.add(new int[] {i + 1, c});
	    if (mdlRadical(a.getRadical()) != 0)
		rad.add(new int[] {i + 1, mdlRadical(a.getRadical())});
	    // Hydrogen of mass 2 or 3 gets no ISO entry, because symbol() writes such atoms with
	    // getSymbol() instead.
	    if (a.getMassno() > 0 && !(a.getAtno() == 1 && (a.getMassno() == 2 || a.getMassno() == 3)))
		iso.add(new int[] {i + 1, a.getMassno()});
	    if (a.getAtno() == MolAtom.RGROUP)
		rgp.add(new int[] {i + 1, a.getRgroup()});
	    if (a.getAttach() != 0)
		apo.add(new int[] {i + 1, a.getAttach()});
	    int[] link = linkNode(mol, a);
	    if (link != null) // the repeat count is the maximum: V2000 link nodes start at 1
		lin.append("M  LIN  1").append(pad(i + 1, 4)).append(pad(link[1], 4)).append(pad(link[2], 4))
		    .append(pad(link[3], 4)).append('\n');
	    if (a.getAliasstr() != null && a.getAliasstr().length() != 0)
		alias.append("A  ").append(pad(i + 1, 3)).append('\n').append(a.getAliasstr()).append('\n');
	    // Atom lists become M  ALS lines: the atom in 4 columns, the element count in 3, T for an
	    // exclusion list or F otherwise, then each symbol left-aligned in 4 columns from column
	    // 16.
	    if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) && a.getList() != null) {
		int[] l = a.getList();
		alias.append("M  ALS").append(pad(i + 1, 4)).append(pad(l.length, 3))
		    .append(a.getAtno() == MolAtom.NOTLIST ? " T " : " F ");
		for (int k = 0; k < l.length; ++k) {
		    String e = MolAtom.symbolOf(l[k]);
		    alias.append(e).append("    ".substring(e.length()));
		}
		alias.append('\n');
	    }
	}
	for (int i = 0; i < nb; ++i) {
	    MolBond b = mol.getBond(i);
	    int type = b.getType();
	    int st = 0;
	    int s1 = b.getFlags() & MolBond.STEREO1_MASK;
	    // V2000 single-bond stereo codes are 1 for up, 6 for down and 4 for wavy. An unspecified
	    // cis/trans double bond gets 3. readV2 maps these codes back to the same flags.
	    if (type == 1)
		st = (s1 == MolBond.UP) ? 1 : (s1 == MolBond.DOWN) ? 6 : (s1 == MolBond.WAVY) ? 4 : 0;
	    else if (type == 2 && (b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNSPEC)
		st = 3;
	    sb.append(pad(mol.indexOf(b.getAtom1()) + 1, 3)).append(pad(mol.indexOf(b.getAtom2()) + 1, 3))
		.append(pad(type, 3)).append(pad(st, 3)).append("  0  0  0\n");
	}
	// Order after the bonds: property lines, link nodes, aliases and lists, then S-groups, all
	// before writeCtab's M  END.
	propLines(sb, "CHG", chg);
	propLines(sb, "RAD", rad);
	propLines(sb, "ISO", iso);
	propLines(sb, "RGP", rgp);
	propLines(sb, "APO", apo);
	sb.append(lin).append(alias);
	writeSgroups(sb, mol);
    }

    /**
     * Writes the S-groups: types (STY), atoms (SAL), labels and subscripts (SMT), connectivity
     * (SCN) and data fields (SDT, SED).
     */
    private static void writeSgroups(StringBuffer sb, Molecule mol) {
	// S-group numbers are positions in the filtered list plus one, so the STY, SAL and later lines
	// agree on them. STY takes 8 groups per line, e.g. 10 groups give lines of 8 and 2.
	java.util.List sgs = sgroups(mol);
	for (int i = 0; i < sgs.size(); i += 8) {
	    int n = Math.min(8, sgs.size() - i);
	    sb.append("M  STY").append(pad(n, 3));
	    for (int j = i; j < i + n; ++j)
		sb.append(pad(j + 1, 4)).append(' ').append(SgroupTypes.mdlName(((Sgroup) sgs.get(j)).getType()));
	    sb.append('\n');
	}
	for (int k = 0; k < sgs.size(); ++k) {
	    Sgroup sg = (Sgroup) sgs.get(k);
	    // Atoms go 15 per SAL line as 1-based indexes, e.g. 20 atoms give lines of 15 and 5.
	    for (int i = 0; i < sg.getAtomCount(); i += 15) {
		int n = Math.min(15, sg.getAtomCount() - i);
		sb.append("M  SAL").append(pad(k + 1, 4)).append(pad(n, 3));
		for (int j = i; j < i + n; ++j)
		    sb.append(pad(mol.indexOf(sg.getAtom(j)) + 1, 4));
		sb.append('\n');
	    }
	    if (sg.getSubscript().length() != 0)
		sb.append("M  SMT").append(pad(k + 1, 4)).append(' ').append(sg.getSubscript()).append('\n');
	    // Connectivity values 0, 1 and 2 select EU, HH and HT.
	    if (sg.getType() == Sgroup.ST_SRU)
		sb.append("M  SCN  1").append(pad(k + 1, 4)).append(' ')
		    .append(new String[] {"EU", "HH", "HT"}[sg.getConnectivity()]).append(" \n");
	    if (sg instanceof DataSgroup) {
		DataSgroup d = (DataSgroup) sg;
		String name = (d.getFieldName() != null) ? d.getFieldName() : "";
		String units = (d.getUnits() != null) ? d.getUnits() : "";
		sb.append("M  SDT").append(pad(k + 1, 4)).append(' ').append(name);
		// The name is padded to 30 characters and followed by "T ", so in the text after the
		// S-group number the units start at character 32. These are the offsets readSgroupLine
		// reads.
		if (units.length() != 0)
		    sb.append("                              ".substring(Math.min(30, name.length()))).append("T ")
			.append(units);
		sb.append('\n');
		// SED is a single line, so newlines in the data become spaces.
		if (d.getData() != null)
		    sb.append("M  SED").append(pad(k + 1, 4)).append(' ').append(d.getData().replace('\n', ' ')).append('\n');
	    }
	}
    }

    /** The S-groups of a type the MDL formats have, with atoms. */
    private static java.util.List sgroups(Molecule mol) {
	// Keeps only groups whose type SgroupTypes.mdlName names and that have at least one atom. The
	// V2000 writer, the V3000 writer and the V3000 COUNTS line all use this list.
	java.util.List sgs = new java.util.ArrayList();
	for (int i = 0; i < mol.getSgroupCount(); ++i) {
	    Sgroup sg = mol.getSgroup(i);
	    if (SgroupTypes.mdlName(sg.getType()) != null && sg.getAtomCount() > 0)
		sgs.add(sg);
	}
	return sgs;
    }

    /** Writes the V3000 S-group block: ATOMS, LABEL, CONNECT, FIELDNAME, FIELDDATA. */
    private static void writeV3Sgroups(StringBuffer sb, Molecule mol) {
	java.util.List sgs = sgroups(mol);
	if (sgs.isEmpty())
	    return;
	sb.append("M  V30 BEGIN SGROUP\n");
	for (int k = 0; k < sgs.size(); ++k) {
	    Sgroup sg = (Sgroup) sgs.get(k);
	    sb.append("M  V30 ").append(k + 1).append(' ').append(SgroupTypes.mdlName(sg.getType()))
		.append(" 0 ATOMS=(").append(sg.getAtomCount());
	    for (int j = 0; j < sg.getAtomCount(); ++j)
		sb.append(' ').append(mol.indexOf(sg.getAtom(j)) + 1);
	    sb.append(')');
	    if (sg.getSubscript().length() != 0)
		sb.append(" LABEL=").append(quoted(sg.getSubscript()));
	    if (sg.getType() == Sgroup.ST_SRU)
		sb.append(" CONNECT=").append(new String[] {"EU", "HH", "HT"}[sg.getConnectivity()]);
	    if (sg instanceof DataSgroup) {
		DataSgroup d = (DataSgroup) sg;
		sb.append(" FIELDNAME=").append(quoted(d.getFieldName() != null ? d.getFieldName() : ""));
		if (d.getData() != null)
		    sb.append(" FIELDDATA=").append(quoted(d.getData().replace('\n', ' ')));
	    }
	    sb.append('\n');
	}
	sb.append("M  V30 END SGROUP\n");
    }

    private static String quoted(String s) {
	// Doubles inner quotes, e.g. a"b becomes "a""b"; readV3Ctab undoes this.
	return '"' + s.replace("\"", "\"\"") + '"';
    }

    /**
     * @return the repeat range and the outer atoms (1-based) of a link node: {min, max, outer1,
     *         outer2}; null for other atoms
     */
    private static int[] linkNode(Molecule mol, MolAtom a) {
	// The outer atoms are stored as indexes into the node's bonds; if either index is outside its
	// bond list, the atom is treated as no link node.
	int o1 = a.getLinkNodeOuterAtom(0), o2 = a.getLinkNodeOuterAtom(1);
	if (!a.isLinkNode() || o1 < 0 || o2 < 0 || o1 >= a.getBondCount() || o2 >= a.getBondCount())
	    return null;
	return new int[] {a.getMinRepetitions(), a.getMaxRepetitions(),
			  mol.indexOf(a.getBond(o1).getOtherAtom(a)) + 1, mol.indexOf(a.getBond(o2).getOtherAtom(a)) + 1};
    }

    /**
     * Writes "M  XXX" property lines of at most 8 atom-value pairs each.
     */
    private static void propLines(StringBuffer sb, String kind, java.util.List pairs) {
	// 8 pairs per line, each as two 4-wide fields after the 3-wide count; 10 charged atoms give
	// lines of 8 and 2.
	for (int i = 0; i < pairs.size(); i += 8) {
	    int n = Math.min(8, pairs.size() - i);
	    sb.append("M  ").append(kind).append(pad(n, 3));
	    for (int j = i; j < i + n; ++j) {
		int[] p = (int[]) pairs.get(j);
		sb.append(pad(p[0], 4)).append(pad(p[1], 4));
	    }
	    sb.append('\n');
	}
    }

    private void writeV3(StringBuffer sb, Molecule mol) {
	// V3000 keeps its counts inside the CTAB block, so the classic counts line holds zeros and the
	// V3000 marker.
	sb.append("  0  0  0     0  0            999 V3000\n");
	writeV3Ctab(sb, mol);
	if (mol instanceof RgMolecule) {
	    RgMolecule rg = (RgMolecule) mol;
	    // R-group members are expanded the same way as the root before they are written.
	    for (int i = 0; i < rg.getRgroupCount(); ++i) {
		sb.append("M  V30 BEGIN RGROUP ").append(rg.getRgroupId(i)).append('\n');
		for (int j = 0; j < rg.getRgroupMemberCount(i); ++j)
		    writeV3Ctab(sb, SgroupTypes.expanded(rg.getRgroupMember(i, j)));
		sb.append("M  V30 END RGROUP\n");
	    }
	}
    }

    private void writeV3Ctab(StringBuffer sb, Molecule mol) {
	int na = mol.getAtomCount(), nb = mol.getBondCount();
	sb.append("M  V30 BEGIN CTAB\n");
	// COUNTS holds atoms, bonds, S-groups, 0 and the chiral flag; readV3Ctab checks the first two
	// against the atoms and bonds it reads.
	sb.append("M  V30 COUNTS ").append(na).append(' ').append(nb).append(' ')
	    .append(sgroups(mol).size()).append(" 0 ")
	    .append(mol.isAbsStereo() ? 1 : 0).append('\n');
	sb.append("M  V30 BEGIN ATOM\n");
	for (int i = 0; i < na; ++i) {
	    MolAtom a = mol.getAtom(i);
	    String sym = symbol(a);
	    // Lists are written as [N,O] or NOT [N,O]; the reader rejoins "NOT [" so that the list
	    // stays a single token.
	    if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) && a.getList() != null) {
		int[] l = a.getList();
		sym = (a.getAtno() == MolAtom.NOTLIST) ? "NOT [" : "[";
		for (int k = 0; k < l.length; ++k)
		    sym += (k > 0 ? "," : "") + MolAtom.symbolOf(l[k]);
		sym += "]";
	    }
	    sb.append("M  V30 ").append(i + 1).append(' ').append(sym).append(' ')
		.append(num(a.getX())).append(' ').append(num(a.getY())).append(' ')
		.append(num(a.getZ())).append(' ').append(a.getAtomMap());
	    if (a.getCharge() != 0)
		sb.append(" CHG=").append(a.getCharge());
	    if (mdlRadical(a.getRadical()) != 0)
		sb.append(" RAD=").append(mdlRadical(a.getRadical()));
	    if (a.getAtno() == MolAtom.RGROUP)
		sb.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
	    if (a.getAttach() != 0)
		sb.append(" ATTCHPT=").append(a.getAttach() == 3 ? -1 : a.getAttach());
	    if (a.getMassno() > 0 && !(a.getAtno() == 1 && (a.getMassno() == 2 || a.getMassno() == 3)))
		sb.append(" MASS=").append(a.getMassno());
	    int val = valence(a);
	    // valence() returns 15 for zero; V3000 writes this as -1, which readV3Ctab reads back as
	    // valence 0.
	    if (val != 0)
		sb.append(" VAL=").append(val == 15 ? -1 : val);
	    sb.append('\n');
	}
	sb.append("M  V30 END ATOM\n");
	if (nb > 0) {
	    sb.append("M  V30 BEGIN BOND\n");
	    for (int i = 0; i < nb; ++i) {
		MolBond b = mol.getBond(i);
		int type = b.getType();
		sb.append("M  V30 ").append(i + 1).append(' ').append(type).append(' ')
		    .append(mol.indexOf(b.getAtom1()) + 1).append(' ').append(mol.indexOf(b.getAtom2()) + 1);
		int s1 = b.getFlags() & MolBond.STEREO1_MASK;
		// V3000 CFG codes: 1 for up, 3 for down and 2 for any other single-bond stereo. An
		// unspecified cis/trans double bond also gets 2.
		if (type == 1 && s1 != 0)
		    sb.append(" CFG=").append(s1 == MolBond.UP ? 1 : s1 == MolBond.DOWN ? 3 : 2);
		else if (type == 2 && (b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNSPEC)
		    sb.append(" CFG=2");
		sb.append('\n');
	    }
	    sb.append("M  V30 END BOND\n");
	}
	// LINKNODE fields are min, max and 2, then the node paired with each outer atom, in the order
	// readV3Ctab expects. They come after the bond block because the reader looks the outer atoms
	// up among the node's bonds.
	for (int i = 0; i < na; ++i) {
	    int[] l = linkNode(mol, mol.getAtom(i));
	    if (l != null)
		sb.append("M  V30 LINKNODE ").append(l[0]).append(' ').append(l[1]).append(" 2 ").append(i + 1).append(' ')
		    .append(l[2]).append(' ').append(i + 1).append(' ').append(l[3]).append('\n');
	}
	writeV3Sgroups(sb, mol);
	sb.append("M  V30 END CTAB\n");
    }

    /**
     * The valence field: set only when the atom's valence was given, or its implicit hydrogen
     * count was fixed to a value the valence rules would not give, or the element has no valence
     * rules here (a metal: other readers, e.g. InChI's, would add hydrogens). 15 means zero.
     */
    private static int valence(MolAtom a) {
	// Worked cases. A valence prop of 4 with no fixed hydrogen count gives 4. A fixed hydrogen
	// count of 1 that differs from calcImplicitHcount, with a bond order sum of 2, gives 2 + 1 =
	// 3. A result of 0 is returned as 15, and 0 itself means the field is not written.
	int v;
	if (a.getValenceProp() >= 0 && !a.isImplicitHcountFixed())
	    v = a.getValenceProp();
	else if (a.isImplicitHcountFixed() && a.getImplicitHcount() != a.calcImplicitHcount()
		 || a.isElement() && PeriodicSystem.getValences(a.getAtno()) == null)
	    v = a.getBondOrderSum() + a.getImplicitHcount();
	else
	    return 0;
	return (v == 0) ? 15 : v;
    }

    private static int mdlRadical(int rad) {
	// Maps MolAtom radicals to MDL codes: RAD1 gives 2, the singlet gives 1, RAD2 and the triplet
	// give 3, and anything else gives 0, which is not written.
	return (rad == MolAtom.RAD1) ? 2 : (rad == MolAtom.RAD2_SINGLET) ? 1
	    : (rad == MolAtom.RAD2 || rad == MolAtom.RAD2_TRIPLET) ? 3 : 0;
    }

    /**
     * Symbols for the 3-column field: R# for R-group atoms, A for any atom, and * for pseudo atoms
     * and for names that are empty or longer than 3 characters.
     */
    private static String symbol(MolAtom a) {
	int n = a.getAtno();
	if (n == MolAtom.RGROUP)
	    return "R#";
	if (n == MolAtom.PSEUDO || n == MolAtom.ANY)
	    return (n == MolAtom.ANY) ? "A" : "*";
	if (PeriodicSystem.isElement(n))
	    return (n == 1 && (a.getMassno() == 2 || a.getMassno() == 3)) ? a.getSymbol()
		: PeriodicSystem.getSymbol(n);
	String s = MolAtom.symbolOf(n);
	return (s.length() != 0 && s.length() <= 3) ? s : "*";
    }

    private static String name(Molecule mol) {
	String n = mol.getName();
	// The name must fill a single header line, so newlines become spaces.
	return (n != null) ? n.replace('\n', ' ') : "";
    }

    private static String programLine(int dim) {
	// Two spaces and the 8-character program name fill columns 0-9 and the 10-digit timestamp
	// fills 10-19. That leaves the dimension code at 20-21, where readCtab looks for it.
	String date = new SimpleDateFormat("MMddyyHHmm", Locale.US).format(new Date());
	return "  Beldetia" + date + (dim == 3 ? "3D" : dim == 2 ? "2D" : "0D");
    }

    private static String coord(double d) {
	// Locale.US forces a decimal point; -1.2345 becomes "   -1.2345", right-aligned in 10 columns.
	return pad(String.format(Locale.US, "%.4f", d), 10);
    }

    private static String num(double d) {
	return String.format(Locale.US, "%.4f", d);
    }

    private static String pad(int n, int w) {
	return pad(Integer.toString(n), w);
    }

    /**
     * Left-pads with spaces to width w; longer strings are returned whole, e.g. pad(1234, 3) gives
     * "1234".
     */
    private static String pad(String s, int w) {
	StringBuffer sb = new StringBuffer();
	for (int i = s.length(); i < w; ++i)
	    sb.append(' ');
	return sb.append(s).toString();
    }
}
