/*
 * Tests the expansion helpers: inserting an R-group member where an R atom stands, repeating a
 * link node a given number of times, dropping R-group definitions the root never uses, and marking
 * the shortest path between a member's attachment points 1 and 2. The chain helper builds each
 * structure and returns its atoms, so a test can set attachment points, R-group numbers and
 * link-node data before the call under test.
 */
package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import org.junit.Test;

public class ExpansionUtilTest {

    /** A chain of the given atoms joined by single bonds, added to mol. */
    static MolAtom[] chain(Molecule mol, int... atnos) {
        MolAtom[] a = new MolAtom[atnos.length];
        // Each atom after the first gets a single bond to its predecessor, so n atoms give n − 1
        // bonds and no ring.
        for (int i = 0; i < a.length; i++) {
            mol.add(a[i] = new MolAtom(atnos[i]));
            if (i > 0) {
                mol.add(new MolBond(a[i - 1], a[i], 1));
            }
        }
        return a;
    }

    /** Cyclohexyl-R1 with R1 = methyl or ethyl: each member gives its own product. */
    @Test
    public void insertsEachRgroupMember() {
        // Cyclohexyl C6H11 with CH3 gives C7H14, and with C2H5 it gives C8H16.
        String[] expected = {"C7H14", "C8H16"};
        for (int n = 1; n <= 2; n++) {
            Molecule core = new Molecule();
            MolAtom[] ring = chain(core, 6, 6, 6, 6, 6, 6);
            // Closes the six-atom chain into the ring.
            core.add(new MolBond(ring[5], ring[0], 1));
            MolAtom r = new MolAtom(MolAtom.RGROUP);
            r.setRgroup(1);
            core.add(r);
            core.add(new MolBond(ring[0], r, 1));
            Molecule member = new Molecule();
            MolAtom[] alkyl = chain(member, n == 1 ? new int[] {6} : new int[] {6, 6});
            alkyl[0].setAttach(1);

            ExpansionUtil.insertRgroupMember(core, r, member, false, "arom");
            assertEquals(expected[n - 1], core.getFormula());
            // The member's atom object is now part of core, and its attachment mark must have been
            // cleared.
            assertEquals(0, alkyl[0].getAttach());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void memberWithoutAttachmentPointIsRefused() {
        Molecule core = new Molecule();
        MolAtom[] a = chain(core, 6, MolAtom.RGROUP);
        Molecule member = new Molecule();
        chain(member, 6);
        // Atom 1 is an R atom by its atomic number; the member's lone carbon has no attachment
        // point, so the insertion is expected to throw.
        ExpansionUtil.insertRgroupMember(core, a[1], member, false, "arom");
    }

    @Test(expected = IllegalArgumentException.class)
    public void memberWithOnlyASecondAttachmentPointIsRefused() {
        Molecule core = new Molecule();
        MolAtom[] a = chain(core, 6, MolAtom.RGROUP);
        Molecule member = new Molecule();
        // Only point 2 is set, so no atom carries point 1.
        chain(member, 6)[0].setAttach(2);
        ExpansionUtil.insertRgroupMember(core, a[1], member, false, "arom");
    }

    /** C-[C]n-C with the middle atom a link node: expanding it 3 times gives pentane. */
    @Test
    public void expandsLinkNode() {
        Molecule mol = new Molecule();
        MolAtom[] a = chain(mol, 6, 6, 6);
        a[1].setMinRepetitions(1);
        // The bounds 1 to 4 admit the 3 repetitions asked for below; three middle carbons plus the
        // two ends give C5H12.
        a[1].setMaxRepetitions(4);
        a[1].setLinkNodeOuterAtom(0, 0);
        a[1].setLinkNodeOuterAtom(1, 1);

        ExpansionUtil.insertLinkPart(mol, a[1], 3, false);
        assertEquals("C5H12", mol.getFormula());
        // the ends stay ends: one carbon neighbour each
        assertEquals(1, a[0].getBondCount());
        assertEquals(1, a[2].getBondCount());
    }

    /** R1 is used by the root, R2 by nothing: only R1 stays. */
    @Test
    public void dropsUnreferencedRgroup() {
        RgMolecule rg = new RgMolecule();
        MolAtom[] a = chain(rg, 6, MolAtom.RGROUP);
        a[1].setRgroup(1);
        for (int id = 1; id <= 2; id++) {
            Molecule m = new Molecule();
            chain(m, 8)[0].setAttach(1);
            rg.addRgroup(id, m);
        }
        // Ids 1 and 2 are both defined but only R1 appears in the root, so one definition remains
        // and the root keeps its two atoms.
        RgMolecule fixed = (RgMolecule) ExpansionUtil.fixRgroupDefs(rg);
        assertEquals(1, fixed.getRgroupCount());
        assertEquals(1, fixed.getRgroupId(0));
        assertEquals(2, fixed.getAtomCount());
    }

    /** The path between the two attachment points is marked; the branch atom is not. */
    @Test
    public void marksShortestPathBetweenAttachmentPoints() {
        RgMolecule rg = new RgMolecule();
        chain(rg, 6, MolAtom.RGROUP)[1].setRgroup(1);
        Molecule member = new Molecule();
        MolAtom[] a = chain(member, 6, 6, 6, 6);
        member.add(new MolBond(a[3], a[0], 1)); // a four-ring: both ways round are 2 bonds
        MolAtom branch = new MolAtom(8);
        member.add(branch);
        member.add(new MolBond(a[1], branch, 1));
        a[0].setAttach(1);
        // Points 1 and 2 sit on opposite corners a0 and a2, so the path through a1 and the path
        // through a3 are equally short.
        a[2].setAttach(2);
        rg.addRgroup(1, member);

        new RgroupPathMarker().markShortestPaths(rg, "path");
        // Marked atoms read back 1 and unmarked ones read back -1.
        assertEquals(1, a[0].getQPropAsInt("path"));
        assertEquals(1, a[2].getQPropAsInt("path"));
        // exactly one of the two middle atoms is on the path
        assertEquals(1, Math.max(a[1].getQPropAsInt("path"), a[3].getQPropAsInt("path")));
        assertEquals(-1, Math.min(a[1].getQPropAsInt("path"), a[3].getQPropAsInt("path")));
        assertEquals(-1, branch.getQPropAsInt("path"));
        assertSame(a[0], member.getAtom(0));
        // Run on the member alone with a fresh property name, marking succeeds; the next test gets
        // false when point 1 is absent.
        assertTrue(new RgroupPathMarker().markShortestPath(member, "p2"));
    }

    @Test
    public void memberWithOnlyASecondAttachmentPointIsNotMarked() {
        Molecule member = new Molecule();
        chain(member, 6, 6)[1].setAttach(2);
        assertFalse(new RgroupPathMarker().markShortestPath(member, "path"));
    }
}
