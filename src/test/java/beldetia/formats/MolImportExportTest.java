/*
 * Round-trips molecules, SMARTS queries, Rgfiles, reactions and multi-record streams through text
 * and binary formats, and checks image output and the exceptions raised for bad input.
 * assertSameStructure compares two molecules atom by atom and bond by bond in index order, and it
 * compares coordinates only when the format carries them. expand turns an RgMolecule into one
 * molecule per choice of members by cloning the root and inserting cloned members with
 * ExpansionUtil, so the Rgfile test compares formulas and not file text.
 */
package beldetia.formats;

import static org.junit.Assert.*;

import beldetia.enumeration.ExpansionUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Molecules read and written through MolImporter, MolExporter and the format registry.
 */
public class MolImportExportTest {

    private static void assertSameStructure(String fmt, Molecule a, Molecule b) {
	assertEquals(fmt, a.getAtomCount(), b.getAtomCount());
	assertEquals(fmt, a.getBondCount(), b.getBondCount());
	boolean coords = !fmt.equals("smiles"); // the only format without coordinates
	// SMILES output must read back with dimension 0, whatever dimension the original had.
	assertEquals(fmt, coords ? a.getDim() : 0, b.getDim());
	for (int i = 0; i < a.getAtomCount(); ++i) {
	    MolAtom x = a.getAtom(i), y = b.getAtom(i);
	    assertEquals(fmt, x.getAtno(), y.getAtno());
	    assertEquals(fmt, x.getCharge(), y.getCharge());
	    assertEquals(fmt, x.getMassno(), y.getMassno());
	    assertEquals(fmt, x.getImplicitHcount(), y.getImplicitHcount());
	    if (coords) {
		assertEquals(fmt, x.getX(), y.getX(), 0.01); // CXSMILES keeps 2 decimals
		assertEquals(fmt, x.getY(), y.getY(), 0.01);
	    }
	}
	for (int i = 0; i < a.getBondCount(); ++i) {
	    MolBond x = a.getBond(i), y = b.getBond(i);
	    // Bonds must join the same atom indices in the same direction, so both atom order and bond
	    // order have to survive the format.
	    assertEquals(fmt, a.indexOf(x.getAtom1()), b.indexOf(y.getAtom1()));
	    assertEquals(fmt, a.indexOf(x.getAtom2()), b.indexOf(y.getAtom2()));
	    assertEquals(fmt, x.getType(), y.getType());
	}
    }

    @Test
    public void smilesWrittenInEachFormatReadsBackTheSameStructure() throws Exception {
	// Text after the SMILES becomes the name; the 13C mass number, the charges and the two
	// fragments each exercise a field that assertSameStructure compares.
	Molecule m = MolImporter.importMol("[13CH3]C(=O)[O-].[NH4+] ammonium acetate");
	assertEquals("smiles", m.getInputFormat());
	assertEquals("ammonium acetate", m.getName());
	assertEquals(0, m.getDim());
	// Only sdf, mrv and cml are expected to carry properties; the space, ampersand and angle
	// brackets test escaping.
	m.setProperty("ID", "42");
	m.setProperty("NOTE", "two words & <tags>");
	String[] fmts = {"smiles", "cxsmiles", "mol", "mol:V3", "sdf", "mrv", "cml"};
	// Round k = 0 has no coordinates; round k = 1 follows clean(2, null), so the
	// coordinate-bearing formats must then keep the 2D positions within 0.01.
	for (int k = 0; k < 2; ++k) {
	    for (int i = 0; i < fmts.length; ++i) {
		Molecule b = MolImporter.importMol(m.toFormat(fmts[i]));
		assertSameStructure(fmts[i], m, b);
		boolean props = fmts[i].equals("sdf") || fmts[i].equals("mrv") || fmts[i].equals("cml");
		assertEquals(fmts[i], props ? "two words & <tags>" : null, b.getProperty("NOTE"));
		if (!fmts[i].endsWith("smiles"))
		    assertEquals(fmts[i], "ammonium acetate", b.getName());
	    }
	    m.clean(2, null); // second round with coordinates
	}
	// Plain SMILES of the cleaned molecule is unchanged from the input.
	assertEquals("[13CH3]C(=O)[O-].[NH4+]", m.toFormat("smiles").trim());
	// past 999 atoms the V2000 counts line cannot hold the counts: V3000 is written
	Molecule big = MolImporter.importMol(new String(new char[1000]).replace('\0', 'C'));
	assertEquals(1000, MolImporter.importMol(big.toFormat("mol")).getAtomCount());
    }

    @Test
    public void sgroupsAreWrittenExpandedAndReadBack() throws Exception {
	// Atoms 0–2 of benzoic acid are the carboxyl O, C and O, which are grouped as COOH; atom 5 is
	// a ring carbon.
	Molecule m = MolImporter.importMol("OC(=O)c1ccccc1");
	m.clean(2, null);
	beldetia.struc.sgroup.SuperatomSgroup sup = new beldetia.struc.sgroup.SuperatomSgroup(m);
	for (int i = 0; i < 3; ++i)
	    sup.addAtom(m.getAtom(i));
	sup.setSubscript("COOH");
	m.addSgroup(sup);
	beldetia.struc.sgroup.DataSgroup dat = new beldetia.struc.sgroup.DataSgroup(m);
	dat.addAtom(m.getAtom(5));
	dat.setFieldName("note");
	dat.setData("ring atom");
	m.addSgroup(dat);
	// Once contracted, m shows 7 atoms, yet each file reads back with all 9 atoms and both
	// S-groups, so the written form is the expanded one.
	sup.contract(0);
	String[] fmts = {"mol", "mol:V3", "mrv"};
	for (int i = 0; i < fmts.length; ++i) {
	    Molecule b = MolImporter.importMol(m.toFormat(fmts[i]));
	    assertEquals(fmts[i], 9, b.getAtomCount());
	    assertEquals(fmts[i], 2, b.getSgroupCount());
	    assertEquals(fmts[i], "COOH", b.getSgroup(0).getSubscript());
	    assertEquals(fmts[i], 3, b.getSgroup(0).getAtomCount());
	    assertEquals(fmts[i], "ring atom", ((beldetia.struc.sgroup.DataSgroup) b.getSgroup(1)).getData());
	}
	assertEquals(7, m.getAtomCount()); // the written molecule stays contracted
    }

    @Test
    public void smartsQueryIsReadAndWrittenBack() throws Exception {
	Molecule q = MolImporter.importMol("[#6]~[#7,#8]", "smarts");
	// [#7,#8] becomes an atom whose number is MolAtom.LIST, and ~ becomes a bond of type ANY.
	assertEquals(MolAtom.LIST, q.getAtom(1).getAtno());
	assertEquals(MolBond.ANY, q.getBond(0).getType());
	assertEquals("[#6]~[#7,#8]", q.toFormat("smarts"));
	// The ; conjunction comes back in the shorter implicit-AND form [CR2].
	assertEquals("[CR2]=,:[!#1]", MolImporter.importMol("[C;R2]=,:[!#1]", "smarts").toFormat("smarts"));
	// The second element names the format chosen for writing this query.
	assertEquals("smarts", MFileFormatUtil.convertToSmilingFormat(q)[1]);
	assertEquals("F/C=C\\Cl", MolImporter.importMol("F/C=C\\Cl").toFormat("smarts").trim());
	for (String s : new String[] {"F/C=C\\Cl", "C[C@@H](N)O"}) // the stereo reads back from SMARTS
	    assertEquals(s, MolImporter.importMol(MolImporter.importMol(s).toFormat("smarts"), "smarts").toFormat("smiles").trim());
	// The CXSMILES label _R2 makes atom 1 an R atom with R-group number 2, which is checked after
	// each molfile round trip.
	Molecule r = MolImporter.importMol("C* |$;_R2$|");
	for (String f : new String[] {"mol", "mol:V3"}) { // atom lists: M  ALS, V3000 [N,O]; RGP, RGROUPS
	    Molecule b = MolImporter.importMol(q.toFormat(f));
	    assertEquals(f, MolAtom.LIST, b.getAtom(1).getAtno());
	    assertEquals(f, "[7, 8]", java.util.Arrays.toString(b.getAtom(1).getList()));
	    assertEquals(f, 2, MolImporter.importMol(r.toFormat(f)).getAtom(1).getRgroup());
	}
    }

    /** The formulas of the molecules an R-group query expands to, one per choice of members. */
    private static java.util.List<String> expand(RgMolecule rg) {
	// Starts from the root alone; each R-group multiplies the list by its member count.
	java.util.List<Molecule> ms = java.util.Collections.singletonList(rg.getRoot());
	for (int i = 0; i < rg.getRgroupCount(); ++i) {
	    java.util.List<Molecule> next = new java.util.ArrayList<Molecule>();
	    for (Molecule m : ms)
		for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
		    Molecule c = m.cloneMolecule();
		    // Walking down from the last index keeps the indices still to be visited valid as
		    // insertions change the atom list; each member is cloned because insertion takes its
		    // atoms into c.
		    for (int k = c.getAtomCount() - 1; k >= 0; --k)
			if (c.getAtom(k).getRgroup() == rg.getRgroupId(i))
			    ExpansionUtil.insertRgroupMember(c, c.getAtom(k), rg.getRgroupMember(i, j).cloneMolecule(), false, "a");
		    next.add(c);
		}
	    ms = next;
	}
	java.util.List<String> f = new java.util.ArrayList<String>();
	for (Molecule m : ms)
	    f.add(m.getFormula());
	return f;
    }

    /** A hand-written Rgfile: C(R1)C(R2), R1 = methyl or hydroxy, R2 = chloro, each with M  APO. */
    @Test
    public void rgfileIsReadExpandedAndWrittenBack() throws Exception {
	// a holds one V2000 atom line's coordinates and is followed by the symbol; v2 completes a
	// counts line.
	String a = "    0.0000    0.0000    0.0000 ", v2 = "  0  0  0  0            999 V2000\n";
	String[] member = new String[3];
	// Each member is a one-atom CTAB whose M  APO line gives atom 1 attachment point 1.
	for (int i = 0; i < 3; ++i)
	    member[i] = "$CTAB\n  1  0" + v2 + a + new String[] {"C", "O", "Cl"}[i] + "\nM  APO  1   1   1\nM  END\n$END CTAB\n";
	// Core atoms 1–2 are C and atoms 3–4 are R#, with bonds 1–2, 1–3 and 2–4; M  RGP puts atom 3
	// in R1 and atom 4 in R2.
	String rgf = "$MDL  REV  1\n$MOL\n$HDR\ncore\n\n\n$END HDR\n$CTAB\n  4  3" + v2 + a + "C\n" + a + "C\n" + a
	    + "R#\n" + a + "R#\n  1  2  1  0\n  1  3  1  0\n  2  4  1  0\nM  RGP  2   3   1   4   2\nM  END\n$END CTAB\n"
	    + "$RGP\n  1\n" + member[0] + member[1] + "$END RGP\n$RGP\n  2\n" + member[2] + "$END RGP\n$END MOL\n";
	RgMolecule rg = (RgMolecule) MolImporter.importMol(rgf);
	assertEquals("rgf", rg.getInputFormat());
	assertEquals("core", rg.getName());
	// Two R1 members times one R2 member give two molecules: methyl gives CH3CH2CH2Cl, C3H7Cl, and
	// hydroxy gives HOCH2CH2Cl, C2H5ClO.
	assertEquals("[C3H7Cl, C2H5ClO]", expand(rg).toString());
	assertEquals("[C3H7Cl, C2H5ClO]", expand((RgMolecule) MolImporter.importMol(rgf, "rgf")).toString());
	// Both rgf versions written from rg must expand to the same two formulas.
	for (String f : new String[] {"rgf", "rgf:V3"})
	    assertEquals(f, "[C3H7Cl, C2H5ClO]", expand((RgMolecule) MolImporter.importMol(rg.toFormat(f))).toString());
    }

    @Test
    public void multiRecordSdfIsReadRecordByRecord() throws Exception {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	MolExporter me = new MolExporter(os, "sdf");
	String[] smiles = {"CCO", "c1ccccc1", "N"};
	for (int i = 0; i < smiles.length; ++i) {
	    Molecule m = MolImporter.importMol(smiles[i]);
	    m.setProperty("IDX", String.valueOf(i));
	    me.write(m);
	}
	me.close();
	// a broken record between the second and the third
	String sdf = os.toString();
	// Searching from length − 6 skips the final $$$$ line, so lastIndexOf finds the separator that
	// ends the second record; + 5 steps past its four characters and its newline.
	int third = sdf.lastIndexOf("$$$$", sdf.length() - 6) + 5;
	// The inserted record's counts line x y is not numeric, so reading it fails with a message
	// that mentions x.
	sdf = sdf.substring(0, third) + "broken\n\n\n  x  y\n$$$$\n" + sdf.substring(third);
	MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.getBytes()));
	assertEquals("sdf", mi.getFormat());
	assertEquals("0", mi.read().getProperty("IDX"));
	assertEquals("c1ccccc1", mi.read().toFormat("smiles").trim());
	try {
	    mi.read();
	    fail("broken record read");
	} catch (MolFormatException ex) {
	    assertTrue(ex.getMessage(), ex.getMessage().indexOf("x") >= 0);
	}
	// The failed record does not stop the reader: the third record follows it, then null at the
	// end.
	assertEquals("2", mi.read().getProperty("IDX"));
	assertNull(mi.read());
	mi.close();
	// the same records gzip-compressed
	os.reset();
	me = new MolExporter(os, "gzip:sdf");
	me.write(MolImporter.importMol("CCO"));
	me.write(MolImporter.importMol("N"));
	me.close();
	// 0x1f is the first byte of the gzip magic number.
	assertEquals(0x1f, os.toByteArray()[0]);
	// The importer is expected to detect gzip on its own from a plain stream.
	mi = new MolImporter(new ByteArrayInputStream(os.toByteArray()));
	assertEquals("CCO", mi.read().toFormat("smiles").trim());
	assertEquals("N", mi.read().toFormat("smiles").trim());
	assertNull(mi.read());
	// through the registry's gzip format, as the viewer opens a .gz file
	mi = new MolImporter(new MolInputStream(new ByteArrayInputStream(os.toByteArray()), "gzip"));
	assertEquals("CCO", mi.read().toFormat("smiles").trim());
	assertEquals("N", mi.read().toFormat("smiles").trim());
	assertNull(mi.read());
    }

    @Test
    public void reactionSmilesAndRxnfileReadIntoRxnMolecule() throws Exception {
	// Reactants, the agent [H+] and the products are separated by >, and the trailing word becomes
	// the rxnfile's title line.
	Molecule m = MolImporter.importMol("CC(=O)O.OCC>[H+]>CC(=O)OCC.O esterification");
	assertTrue(m instanceof RxnMolecule);
	RxnMolecule r = (RxnMolecule) m;
	assertEquals(2, r.getReactantCount());
	assertEquals(1, r.getAgentCount());
	assertEquals(2, r.getProductCount());
	String rxn = r.toFormat("rxn");
	assertTrue(rxn.startsWith("$RXN\nesterification\n"));
	Molecule[] back = {MolImporter.importMol(rxn), MolImporter.importMol(r.toFormat("mrv"))};
	for (int i = 0; i < back.length; ++i) {
	    assertTrue(back[i] instanceof RxnMolecule);
	    assertEquals("CC(=O)O.OCC>[H+]>CC(=O)OCC.O", back[i].toFormat("smiles").trim());
	}
	// cleaned left to right: reactants, the arrow, products
	r.clean(2, null);
	assertEquals(2, r.getDim());
	beldetia.struc.DPoint3[] arrow = r.getReactionArrow();
	// After cleaning, reactant 1 lies left of the arrow's start and product 0 lies right of its
	// end.
	assertTrue(r.getReactant(1).calcCenter().x < arrow[0].x);
	assertTrue(arrow[1].x < r.getProduct(0).calcCenter().x);
    }

    @Test
    public void smilesWithoutCoordinatesIsCleanedTo2D() throws Exception {
	Molecule m = MolImporter.importMol("OC1CCCCC1");
	assertEquals(0, m.getDim());
	m.clean(2, null);
	assertEquals(2, m.getDim());
	// Every bond of the cleaned layout is expected to be near 1.5, within 0.05.
	for (int i = 0; i < m.getBondCount(); ++i)
	    assertEquals(1.5, m.getBond(i).getLength(), 0.05);
	// stereo is kept through the wedges of the layout
	Molecule s = MolImporter.importMol("C[C@H](N)C(=O)O");
	// Unlike the cyclohexanol above, this SMILES is expected to come with 2D coordinates already.
	assertEquals(2, s.getDim());
	assertEquals("C[C@H](N)C(=O)O", MolImporter.importMol(s.toFormat("mol")).toFormat("smiles").trim());
    }

    @Test
    public void otherFileFormatsReadBack() throws Exception {
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	MolExporter me = new MolExporter(os, "rdf");
	Molecule m = MolImporter.importMol("CCO ethanol");
	// The newline in the value tests a multi-line rdf data field.
	m.setProperty("BP", "78 C\nat 1 atm");
	me.write(m);
	// The second record is a reaction, so the rdf file mixes molecules and reactions.
	me.write(MolImporter.importMol("CC=O.O>>CC(O)O"));
	me.close();
	MolImporter mi = new MolImporter(new ByteArrayInputStream(os.toByteArray()));
	assertEquals("rdf", mi.getFormat());
	assertEquals("78 C\nat 1 atm", mi.read().getProperty("BP"));
	assertEquals("CC=O.O>>CC(O)O", mi.read().toFormat("smiles").trim());
	assertNull(mi.read());
	// XYZ keeps elements and coordinates; single bonds come from the distances
	String xyz = "3\nwater\nO 0 0 0.1173\nH 0 0.7572 -0.4692\nH 0 -0.7572 -0.4692\n";
	Molecule w = MolImporter.importMol(xyz);
	assertEquals("xyz", w.getInputFormat());
	assertEquals(2, w.getBondCount());
	assertEquals(3, w.getDim());
	String out = w.toFormat("xyz");
	assertTrue(out, out.startsWith("3\nwater\nO "));
	assertEquals(-0.7572, MolImporter.importMol(out).getAtom(2).getY(), 1e-6);
	// Mol2 keeps bond orders and aromatic bonds, and types N.4 as charged
	Molecule c = MolImporter.importMol("C[N+](C)(C)Cc1ccccc1");
	c.clean(2, null);
	Molecule c2 = MolImporter.importMol(c.toFormat("mol2"));
	assertEquals("mol2", c2.getInputFormat());
	// Unique SMILES compares structure, charge and aromaticity independently of atom order.
	assertEquals(c.toFormat("smiles:u"), c2.toFormat("smiles:u"));
	// Atom 3 has the Tripos type LP and is bonded to the oxygen.
	Molecule lp = MolImporter.importMol("@<TRIPOS>MOLECULE\nw\n@<TRIPOS>ATOM\n1 O1 0 0 0 O.3\n2 H1 1 0 0 H\n"
	    + "3 LP1 0 1 0 LP\n@<TRIPOS>BOND\n1 1 2 1\n2 1 3 1\n", "mol2");
	assertEquals(2, lp.getAtomCount()); // the lone pair and its bond are left out
	assertEquals(1, lp.getBondCount());
	// peptide sequences in one- and three-letter codes give the same chain
	Molecule p1 = MolImporter.importMol("AG"), p3 = MolImporter.importMol("Ala-Gly");
	assertEquals("peptide", p1.getInputFormat());
	// Ala C3H7NO2 plus Gly C2H5NO2, minus one water, gives C5H10N2O3.
	assertEquals("C5H10N2O3", p3.getFormula());
	assertEquals(p1.toFormat("smiles:u"), p3.toFormat("smiles:u"));
	// Adding one more Gly and removing one more water gives C7H13N3O4.
	assertEquals("C7H13N3O4", MolImporter.importMol("agg", "peptide").getFormula()); // one-letter, lowercase
    }

    @Test
    public void moleculeIsDrawnIntoImageFiles() throws Exception {
	Molecule m = MolImporter.importMol("CC(=O)Nc1ccc(O)cc1");
	// The w and h options set the image size that is read back below.
	java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(
	    new ByteArrayInputStream(m.toBinFormat("jpeg:w300,h200")));
	assertEquals(300, img.getWidth());
	assertEquals(200, img.getHeight());
	img = javax.imageio.ImageIO.read(new ByteArrayInputStream(m.toBinFormat("png:transbg")));
	assertTrue(img.getColorModel().hasAlpha());
	int dark = 0;
	// getRGB >>> 24 is the alpha byte, so on a transparent background counting pixels above 128
	// counts the drawn ones.
	for (int x = 0; x < img.getWidth(); ++x)
	    for (int y = 0; y < img.getHeight(); ++y)
		if ((img.getRGB(x, y) >>> 24) > 128)
		    ++dark;
	assertTrue("nothing drawn", dark > 100);
	assertEquals(0, m.getDim()); // a copy was cleaned for drawing
	// Every PDF file begins with %PDF-.
	assertTrue(new String(m.toBinFormat("pdf"), "ISO-8859-1").startsWith("%PDF-"));
    }

    @Test
    public void malformedInputGivesMolFormatException() {
	// The inputs are an unclosed ring and branch, empty and blank text, a CML atom with no
	// element, a V2000 counts line promising one atom before a truncated atom line, and a V3000
	// COUNTS line of two atoms with only one listed.
	String[] bad = {"C1CC(", "", "  \n", "<cml><molecule><atomArray><atom id=\"a1\"/></atomArray></molecule></cml>",
			"x\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n    0.0000    0.0000\n",
			"x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS 2 0 0 0 0\n"
			+ "M  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\nM  V30 END ATOM\nM  V30 END CTAB\nM  END\n"};
	for (int i = 0; i < bad.length; ++i) {
	    try {
		MolImporter.importMol(bad[i]);
		fail("read: " + bad[i]);
	    } catch (MolFormatException ex) {
		// expected
	    }
	}
	try {
	    // An unknown input format name is expected to fail with not found in the message.
	    MolImporter.importMol("CCO", "jtf");
	    fail("jtf read");
	} catch (MolFormatException ex) {
	    assertTrue(ex.getMessage(), ex.getMessage().indexOf("not found") >= 0);
	}
	try {
	    // An unknown output format is reported as MolExportException, not as MolFormatException.
	    new Molecule().exportToFormat("nosuchformat");
	    fail("unknown format written");
	} catch (MolExportException ex) {
	    // expected
	}
    }
}
