/*
 * Exercises two S-group types on small hand-built molecules. One is a multicenter group whose
 * added central atom sits at the centre of its member atoms; the other is a repeating unit whose
 * crossing bonds, star atoms, superscript rules and cloning are checked. Each test adds atoms to
 * the molecule, puts them in the group and registers the group with the molecule before querying
 * it.
 */
package beldetia.struc.sgroup;

import static org.junit.Assert.*;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class SgroupsTest {

    @Test
    public void multicenterAtomSitsAtTheCentreOfTheOthers() {
        Molecule m = new Molecule();
        MulticenterSgroup sg = new MulticenterSgroup(m);
        double[][] xy = {{0, 0}, {2, 0}, {2, 2}, {0, 2}};
        for (double[] p : xy) {
            MolAtom a = new MolAtom(6, p[0], p[1], 0);
            m.add(a);
            sg.addAtom(a);
        }
        m.addSgroup(sg);
        // The four corners of a 2×2 square give a centre of (1,1). initCentralAtom adds a fifth
        // atom, with atomic number 118, to the molecule and returns its position.
        DPoint3 c = sg.initCentralAtom();
        assertEquals(118, sg.getCentralAtom().getAtno());
        assertEquals(5, m.getAtomCount());
        assertEquals(1.0, c.x, 1e-9);

        // with the central atom in the group, the centre is still that of the four others
        sg.addAtom(sg.getCentralAtom());
        // The central atom is moved far off to (9,9) to show that recalcCentralAtom averages only
        // the four corners and so returns (1,1) again.
        sg.getCentralAtom().setXYZ(9, 9, 0);
        c = sg.recalcCentralAtom();
        assertEquals(1.0, c.x, 1e-9);
        assertEquals(1.0, c.y, 1e-9);

        // The only bond on the central atom is a coordinate bond to this iron atom, so
        // hasNonCoordinateBond is false.
        MolAtom metal = new MolAtom(26, 1, 1, 2);
        m.add(metal);
        m.add(new MolBond(sg.getCentralAtom(), metal, MolBond.COORDINATE));
        assertFalse(sg.hasNonCoordinateBond());

        // The cloned group's central atom is the clone's fifth atom, not the original one.
        Molecule copy = m.cloneMolecule();
        MulticenterSgroup sg2 = (MulticenterSgroup) copy.getSgroup(0);
        assertSame(copy.getAtom(4), sg2.getCentralAtom());
    }

    @Test
    public void repeatingUnitStarsAndCrossingBonds() {
        // C-C(-C)-C : the middle two carbons form the repeating unit
        Molecule m = new Molecule();
        // Four carbons at x 0..3 in a straight chain, with bonds 0-1, 1-2 and 2-3.
        MolAtom[] a = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            a[i] = new MolAtom(6, i, 0, 0);
            m.add(a[i]);
            if (i > 0)
                m.add(new MolBond(a[i - 1], a[i]));
        }
        // The connectivity string "htf" is shown as the superscript "ht,f".
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, "htf", 10);
        assertEquals("ht,f", sru.getSuperscript());
        sru.addAtom(a[1]);
        sru.addAtom(a[2]);
        m.addSgroup(sru);
        sru.setSubscript("n");

        // Only bonds 0-1 and 2-3 leave the two-atom unit, so there are two crossing bonds. Adding
        // star atoms turns the outer atoms into "*" atoms, and removing them restores carbon.
        MolBond[] crossing = sru.findCrossingBonds();
        assertEquals(2, crossing.length);
        sru.addStarAtoms();
        assertEquals(MolAtom.numOf("*"), a[0].getAtno());
        assertTrue(sru.isStarAtom(a[3]));
        assertFalse(sru.isStarAtom(a[1]));
        sru.removeStarAtoms();
        assertEquals(6, a[3].getAtno());

        // "nn" is not an accepted connectivity, and the trailing hyphen of "eu-" is dropped from
        // the superscript.
        assertFalse(RepeatingUnitSgroup.isAcceptableSru("nn"));
        assertEquals("eu", new RepeatingUnitSgroup(m, "eu-", 10).getSuperscript());

        // crossing bonds are remapped into a copy, and a copy without parent keeps none
        sru.mergeBrackets(crossing[0], crossing[1]);
        Molecule copy = m.cloneMolecule();
        RepeatingUnitSgroup sru2 = (RepeatingUnitSgroup) copy.getSgroup(0);
        assertSame(copy.getBond(0), sru2.getHeadCrossingBonds()[0]);
        assertNull(((RepeatingUnitSgroup) sru.cloneSgroup(null, null)).getHeadCrossingBonds());
    }
}
