package beldetia.struc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;

import org.junit.Test;

public class RxnMoleculeTest {

    /** Adds a chain of the given elements along x from x0 to the molecule. */
    static MolAtom[] chain(Molecule m, double x0, int... atnos) {
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i], x0 + 1.5 * i, 0, 0);
            m.add(a[i]);
            if (i > 0)
                m.add(new MolBond(a[i - 1], a[i]));
        }
        return a;
    }

    public static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bo);
        os.writeObject(o);
        os.close();
        return new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
    }

    @Test
    public void reactionFromDrawnMoleculeAndArrow() throws Exception {
        // ethanol left of the arrow, ethylene + water right of it
        Molecule m = new Molecule();
        MolAtom oh = chain(m, -8, 6, 6, 8)[2];
        chain(m, 4, 6, 6)[0].getBond(0).setType(MolBond.DOUBLE);
        DataSgroup label = new DataSgroup(m);
        label.addAtom(oh);
        m.addSgroup(label);
        chain(m, 9, 8);
        DPoint3[] arrow = {new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)};

        RxnMolecule r = RxnMolecule.createReaction(m, arrow, 3);

        assertEquals(1, r.getReactantCount());
        assertEquals(2, r.getProductCount());
        assertEquals(0, r.getAgentCount());
        assertEquals("C2H6O->C2H4+H2O", r.getFormula());
        assertEquals("EQUILIBRIUM", r.getReactionArrowTypeName());
        assertEquals(46.07, r.getMass(), 0.01);
        assertFalse(r.isIncompleteReaction());
        assertEquals(2.0, r.getReactionArrow()[1].x, 0);
        assertEquals(6, r.getAtomCount());
        assertEquals(r.getProduct(1).getAtom(0), r.getAtom(5));
        assertEquals(5, r.indexOf(r.getProduct(1).getAtom(0)));
        // the S-group follows its atoms into the reactant, and into a copy of the reaction
        assertSame(r.getReactant(0), label.getParentMolecule());
        RxnMolecule rc = (RxnMolecule) r.clone();
        assertEquals(1, rc.getSgroupCount());
        assertSame(rc.getReactant(0).getAtom(2), rc.getSgroup(0).getAtom(0));

        CTransform3D shift = new CTransform3D();
        shift.setTranslation(1, 0, 0);
        new MChemicalStruct(r).transform(shift, 0, null);
        assertEquals(-7.0, r.getAtom(0).getX(), 1e-9);
        assertEquals(3.0, r.getReactionArrow()[1].x, 1e-9);

        RxnMolecule c = (RxnMolecule) roundTrip(r);
        assertEquals("C2H6O->C2H4+H2O", c.getFormula());
        assertEquals(3, c.getReactionArrowType());
        assertEquals(-1.0, c.getReactionArrow()[0].x, 1e-9);

        // dropping the water makes the reaction unbalanced
        r.removeComponent(RxnMolecule.PRODUCTS, 1);
        assertTrue(r.isIncompleteReaction());
        assertEquals("[1>>1]", r.toString().substring(r.toString().indexOf('[')));
    }

    @Test
    public void movedArrowRegroupsThroughTheExtractorModule() {
        Molecule m = new Molecule();
        chain(m, -8, 6, 8);
        chain(m, 4, 6, 8);
        RxnMolecule r = RxnMolecule.createReaction(m,
            new DPoint3[] {new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)}, 0);
        assertEquals(1, r.getReactantCount());

        // the arrow moved right of both molecules, with a new type
        r.rebuildStructures(new DPoint3[] {new DPoint3(8, 0, 0), new DPoint3(10, 0, 0)}, 2);

        assertEquals(2, r.getReactantCount());
        assertEquals(0, r.getProductCount());
        assertEquals("RETROSYNTHETIC", r.getReactionArrowTypeName());
        assertEquals(8.0, r.getReactionArrow()[0].x, 0);
        // the first reactant is the one farther from the arrow
        assertEquals(-8.0, r.getReactant(0).getAtom(0).getX(), 0);
    }

    @Test
    public void twoArrowsOfTheDocumentMakeTwoSteps() {
        // A -> B -> C with the two arrows drawn in the document
        Molecule m = new Molecule();
        MolAtom a = chain(m, -10, 6, 8)[0];
        MolAtom b = chain(m, -0.75, 6, 8)[0];
        MolAtom c = chain(m, 9, 6, 8)[0];
        RxnMolecule r = RxnMolecule.createReaction(m,
            new DPoint3[] {new DPoint3(-6, 0, 0), new DPoint3(-3, 0, 0)}, 0);
        MDocument doc = new MDocument(r);
        MPolyline first = (MPolyline) r.getReactionArrow(true);
        MPolyline second = new MPolyline(new MPoint(3, 0, 0), new MPoint(6, 0, 0));
        doc.addObject(first);
        doc.addObject(second);

        r.rebuildStructures(null, 0);

        assertFalse(r.isSingleStepReaction());
        assertEquals(2, r.getReactionSteps().size());
        assertEquals(2, new MChemicalStruct(r).getReactionArrows().size());
        // B is the product of one step and the reactant of the other: an agent of the whole
        assertEquals(RxnMolecule.AGENTS, r.getComponentType(r.getComponentID(b)));
        assertEquals(RxnMolecule.REACTANTS, r.getComponentType(r.getComponentID(a)));
        assertEquals(RxnMolecule.PRODUCTS, r.getComponentType(r.getComponentID(c)));

        // removing one arrow leaves a single-step reaction with the other arrow
        r.removeObject(second);
        assertTrue(r.isSingleStepReaction());
        assertSame(first, r.getReactionArrow(false));
        // a single-step reaction ignores an object that is not its arrow
        r.removeObject(second);
        assertSame(first, r.getReactionArrow(false));
    }

    @Test
    public void editingTheReactionAsOneMolecule() {
        Molecule m = new Molecule();
        MolAtom[] r1 = chain(m, -10, 6, 8);
        MolAtom[] r2 = chain(m, -6, 7);
        MolAtom[] p = chain(m, 6, 6, 8);
        RxnMolecule r = RxnMolecule.createReaction(m,
            new DPoint3[] {new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)}, 0);
        assertEquals("CH4O+H3N->CH4O", r.getFormula());

        // a bond between two reactants fuses them
        r.add(new MolBond(r1[1], r2[0]));
        assertEquals("CH5NO->CH4O", r.getFormula());
        // a lone atom past the arrow becomes a product
        MolAtom cl = new MolAtom(17, 14, 0, 0);
        r.add(cl);
        assertEquals("CH5NO->CH4O+ClH", r.getFormula());
        // an atom bonded to a product joins it; cutting the bond and splitting separates it
        MolAtom n = new MolAtom(7, 9, 0, 0);
        r.add(n);
        r.add(new MolBond(p[1], n));
        r.removeNode(cl);
        assertEquals("CH5NO->CH5NO", r.getFormula());
        r.removeEdge(p[1].getBondTo(n));
        r.splitDisconnectedComponent(RxnMolecule.PRODUCTS, 0);
        assertEquals("CH5NO->CH4O+H3N", r.getFormula());

        // a component taken with its R-groups shares the atoms without taking them over
        RgMolecule rg = new RgMolecule();
        rg.setRoot(r);
        Molecule cl2 = new Molecule();
        chain(cl2, 0, 17);
        rg.addRgroup(1, cl2);
        RgMolecule comp = (RgMolecule) r.getComponent(RxnMolecule.REACTANTS | RxnMolecule.RGROUPED, 0);
        assertEquals(1, comp.getRgroupCount());
        assertSame(r.getReactant(0).getAtom(0), comp.getRoot().getAtom(0));
        assertSame(r.getReactant(0), r.getReactant(0).getAtom(0).getParent());
        assertSame(r, RxnMolecule.getReaction(rg));
    }
}
