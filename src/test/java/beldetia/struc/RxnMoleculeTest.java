package beldetia.struc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

    static Object roundTrip(Object o) throws Exception {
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
        chain(m, -8, 6, 6, 8);
        chain(m, 4, 6, 6)[0].getBond(0).setType(MolBond.DOUBLE);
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

        RxnMolecule c = (RxnMolecule) roundTrip(r);
        assertEquals("C2H6O->C2H4+H2O", c.getFormula());
        assertEquals(3, c.getReactionArrowType());
        assertEquals(-2.0, c.getReactionArrow()[0].x, 0);

        // dropping the water makes the reaction unbalanced
        r.removeComponent(RxnMolecule.PRODUCTS, 1);
        assertTrue(r.isIncompleteReaction());
        assertEquals("[1>>1]", r.toString().substring(r.toString().indexOf('[')));
    }
}
