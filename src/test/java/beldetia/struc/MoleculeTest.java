/*
 * Builds small molecules atom by atom and checks the structure model. It covers implicit hydrogens
 * from valence and charge, formulas, masses, adding and removing explicit hydrogens, node removal
 * with reindexing, and fragment search. It also copies a molecule with properties and an S-group
 * through a serialization round trip, and checks graph invariants and loading modules by name.
 * Finally it serializes a 2000-atom chain on a thread with a 256 KB stack.
 */
package beldetia.struc;

import static org.junit.Assert.*;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.Test;

public class MoleculeTest {

    private static MolAtom atom(Molecule m, int atno) {
        MolAtom a = new MolAtom(atno);
        m.add(a);
        return a;
    }

    private static void bond(Molecule m, MolAtom a, MolAtom b, int type) {
        m.add(new MolBond(a, b, type));
    }

    @Test
    public void implicitHydrogensFormulaAndMass() {
        // acetate anion CH3-C(=O)-O(-) and ammonium NH4(+)
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6), c2 = atom(m, 6), o1 = atom(m, 8), o2 = atom(m, 8);
        bond(m, c1, c2, 1);
        bond(m, c2, o1, 2);
        bond(m, c2, o2, 1);
        o2.setCharge(-1);
        MolAtom n = atom(m, 7);
        n.setCharge(1);
        // Valence fills the rest. The methyl C has one bond, so it takes 3 H; the carbonyl C
        // already has 4 bond orders; the charge of O- replaces its H; the lone N+ takes 4.
        assertEquals(3, c1.getImplicitHcount());
        assertEquals(0, c2.getImplicitHcount());
        assertEquals(0, o2.getImplicitHcount());
        assertEquals(4, n.getImplicitHcount());
        // 2 C, 3+4 H, 1 N and 2 O give C2H7NO2. The mass is 2·12.011 + 7·1.008 + 14.007 + 2·15.999
        // = 77.083.
        assertEquals("C2H7NO2", m.getFormula());
        assertEquals(77.083, m.getMass(), 0.01);
        // The ammonium is not bonded to the acetate, so there are two fragments.
        assertEquals(2, m.getFragCount());

        // without carbon everything is alphabetical; isotopes keep their mass number
        Molecule w = new Molecule();
        MolAtom o = atom(w, 8);
        MolAtom d = atom(w, 1);
        d.setMassno(2);
        bond(w, o, d, 1);
        // Deuterium is written as D, and with no carbon the symbols D, H, O follow alphabetically.
        assertEquals("DHO", w.getFormula());
        // a proton takes no implicit hydrogen
        Molecule p = new Molecule();
        atom(p, 1).setCharge(1);
        assertEquals("H+", p.getFormula());
        assertEquals(19.0, w.getMass(), 0.02);

        // benzene ring of aromatic bonds; a pentavalent carbon is a valence error
        Molecule bz = new Molecule();
        MolAtom[] r = new MolAtom[6];
        for (int i = 0; i < 6; i++)
            r[i] = atom(bz, 6);
        for (int i = 0; i < 6; i++)
            bond(bz, r[i], r[(i + 1) % 6], MolBond.AROMATIC);
        // Each aromatic ring carbon has two ring bonds and takes one implicit H, which gives C6H6.
        assertEquals("C6H6", bz.getFormula());
        assertEquals(0, bz.valenceCheck().length);
        for (int i = 0; i < 3; i++)
            bond(bz, r[0], atom(bz, 17), 1);
        // Three chlorines plus two aromatic ring bonds put r[0] over carbon's valence, so r[0] is
        // the only atom reported.
        assertArrayEquals(new MolAtom[] {r[0]}, bz.valenceCheck());
    }

    @Test
    public void explicitHydrogensComeAndGo() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6), o = atom(m, 8);
        bond(m, c, o, 1);
        // The 3 H on C and the 1 H on O become explicit atoms: 2 + 4 = 6 atoms.
        assertTrue(m.hydrogenize(true));
        assertEquals(6, m.getAtomCount());
        assertEquals(4, m.getExplicitHcount());
        assertEquals(0, c.getImplicitHcount());
        assertEquals("CH4O", m.getFormula());
        m.hydrogenize(false);
        assertEquals(2, m.getAtomCount());
        assertEquals(1, o.getImplicitHcount());
        assertEquals(1, c.getBondCount());
    }

    @Test
    public void removalAndFragments() {
        Molecule m = new Molecule();
        MolAtom a = atom(m, 6), b = atom(m, 6), c = atom(m, 8);
        bond(m, a, b, 1);
        bond(m, b, c, 1);
        // Removing the middle atom also drops its two bonds. The oxygen moves from index 2 to 1,
        // and a and c become separate fragments.
        m.removeNode(b);
        assertEquals(0, m.getBondCount());
        assertEquals(0, a.getBondCount());
        assertEquals(1, c.getIndex());
        assertEquals(2, m.getFragCount());

        bond(m, a, c, 2);
        MolAtom x = atom(m, 7);
        // selections hold references: the atoms stay in m
        SelectionMolecule[] sel = m.findFrags();
        assertEquals(2, sel.length);
        assertSame(m, a.getParent());
        // sel[0] is the a–c fragment with its one bond; x alone forms the second fragment.
        assertEquals(1, sel[0].getBondCount());
        // fragments of the graph's class own their atoms
        CGraph[] own = m.findFrags(Molecule.class);
        // x is in the second fragment, so it is reparented there. getFragIds puts a and c in
        // fragment 0 and x in fragment 1.
        assertSame(own[1], x.getParent());
        assertArrayEquals(new int[] {0, 0, 1}, m.getFragIds());
    }

    @Test
    public void copiesKeepPropertiesAndSgroups() throws Exception {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6), o = atom(m, 8);
        bond(m, c, o, 2);
        m.setName("formaldehyde");
        m.setProperty("CAS", "50-00-0");
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.addAtom(c);
        sg.addAtom(o);
        sg.setSubscript("CHO");
        m.addSgroup(sg);

        // The clone is serialized and read back, and the S-group in the copy still points at the
        // copy's own atom objects.
        Molecule copy = (Molecule) RxnMoleculeTest.roundTrip(m.clone());
        assertEquals("formaldehyde", copy.getName());
        assertEquals("50-00-0", copy.getProperty("CAS"));
        assertEquals(1, copy.getSgroupCount());
        assertSame(copy.getAtom(1), copy.getSgroup(0).getAtom(1));
        assertEquals(MolBond.DOUBLE, copy.getAtom(0).getBond(0).getType());
        // Clearing the property on the source leaves the copy's value unchanged.
        m.setProperty("CAS", null);
        assertNull(m.getProperty("CAS"));
        assertEquals("50-00-0", copy.getProperty("CAS"));

        // contracting the abbreviation leaves one S-group atom; expanding restores the bond
        assertTrue(sg.contract(0));
        assertEquals(1, m.getAtomCount());
        assertEquals("CHO", m.getAtom(0).getSymbol());
        assertTrue(sg.expand(0));
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
    }

    @Test
    public void modulesLoadByNameOrNotAtAll() {
        assertNotNull(MarvinModule.load("ReactionExtractor", null));
        // An unknown module name gives null rather than an exception.
        assertNull(MarvinModule.load("NoSuchModule", null));
    }

    @Test
    public void graphInvariantsTellSymmetricAtomsApart() {
        // 2-methylpropan-1-ol: the two methyls are equivalent, every other atom is unique
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6), c2 = atom(m, 6), c3 = atom(m, 6), c4 = atom(m, 6);
        MolAtom o = atom(m, 8);
        bond(m, c2, c1, 1);
        bond(m, c2, c3, 1);
        bond(m, c2, c4, 1);
        bond(m, c4, o, 1);
        int[] g = new int[5];
        // The 5 atoms fall into 4 invariant classes. c1 and c3, the two methyls, share a value,
        // while c4, which carries the O, differs.
        assertEquals(4, m.getGrinv(g));
        assertEquals(g[0], g[2]);
        assertNotEquals(g[0], g[3]);
    }

    @Test
    public void longChainSerializesOnASmallStack() throws Throwable {
        Molecule m = new Molecule();
        MolAtom prev = null;
        // A straight chain of 2000 carbons with 1999 bonds. This is deep enough that a walk
        // recursing along the bonds would need a large stack.
        for (int i = 0; i < 2000; i++) {
            MolAtom a = new MolAtom(6, i, 0, 0);
            m.add(a);
            if (prev != null)
                m.add(new MolBond(prev, a));
            prev = a;
        }
        Object[] out = new Object[1];
        // The thread gets a 256 KB stack. Its result or error comes back through out and is
        // rethrown after join, so a StackOverflowError fails the test.
        Thread t = new Thread(null, () -> {
            try {
                out[0] = RxnMoleculeTest.roundTrip(m);
            } catch (Throwable e) {
                out[0] = e;
            }
        }, "ser", 256 * 1024);
        t.start();
        t.join();
        if (out[0] instanceof Throwable)
            throw (Throwable) out[0];
        Molecule copy = (Molecule) out[0];
        assertEquals(1999, copy.getBondCount());
        // An inner atom of the chain keeps both of its bonds.
        assertEquals(2, copy.getAtom(1).getBondCount());
    }
}
