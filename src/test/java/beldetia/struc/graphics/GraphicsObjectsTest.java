/*
 * Checks hit testing, selection, cloning, serialization and point movement for several graphics
 * objects built around small molecules. The bond helper makes a two-atom carbon–oxygen molecule on
 * the x axis, and the tests wrap it in a chemical structure, a movie of frames or an electron-flow
 * arrow. Serialization uses the round-trip helper from the reaction tests. The last test drags mid
 * points of a two-point polyline to show how its arc angle follows them.
 */
package beldetia.struc.graphics;

import static org.junit.Assert.*;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import static beldetia.struc.RxnMoleculeTest.roundTrip;

import org.junit.Test;

public class GraphicsObjectsTest {

    /**
     * Builds a single-bonded C–O pair at y = 0, carbon at x1 and oxygen at x2, so each test knows
     * the exact coordinates it measures distances against.
     */
    private static Molecule bond(double x1, double x2) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, x1, 0, 0), b = new MolAtom(8, x2, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b));
        return m;
    }

    @Test
    public void chemicalStructHitTest() {
        // The bond runs from (0,0) to (4,0), so (2,0.5) is 0.5 above its middle and (7,4) is 5
        // from the oxygen at (4,0), a 3-4-5 triangle.
        MChemicalStruct cs = new MChemicalStruct(bond(0, 4));
        // near the middle of the bond: the perpendicular distance counts
        assertEquals(0.5, cs.distanceFrom(2, 0.5, null), 1e-9);
        // beyond the bond's end only the atom counts
        assertEquals(5.0, cs.distanceFrom(7, 4, null), 1e-9);
        // The translation is only passed to the query; with it the carbon counts as sitting at
        // (0,3), so that point is at distance zero.
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(0, 3, 0);
        assertEquals(0.0, cs.distanceFrom(0, 3, shift), 1e-9);

        assertFalse(cs.hasSelection());
        // Selecting the whole object marks its atoms selected; unselectContents then clears the
        // atoms but leaves the object itself selected.
        cs.setSelected(true);
        assertTrue(cs.getMoleculeGraph().getAtom(1).isSelected());
        cs.unselectContents();
        assertFalse(cs.hasSelection());
        assertTrue(cs.isSelected());
        // A plain molecule, not a reaction, gives null rather than an empty list of arrows.
        assertNull(cs.getReactionArrows());

        // The clone gets its own molecule graph but the same two points.
        MChemicalStruct copy = (MChemicalStruct) cs.clone();
        assertNotSame(cs.getMoleculeGraph(), copy.getMoleculeGraph());
        assertEquals(2, copy.getPointCount());
    }

    @Test
    public void moleculeMovieFrames() throws Exception {
        // Frames span x 0–2 and x 10–12. Hit tests use the current frame: (1,1) is 1 above the
        // first frame's bond, and after switching to frame 1 the point (11,1) gives the same
        // distance to the second bond.
        MMoleculeMovie movie = new MMoleculeMovie(new Molecule[] {bond(0, 2), bond(10, 12)});
        assertEquals(2, movie.getMoleculeCount());
        assertEquals(1.0, movie.distanceFrom(1, 1, null), 1e-9);
        movie.setCurrentFrameIndex(1);
        assertEquals(10.0, movie.getPoint(0).getLocation().x, 0);
        assertEquals(1.0, movie.distanceFrom(11, 1, null), 1e-9);

        // A centre of 6 lies between the frames, so it covers both of them and not just the
        // current one, whose centre would be 11.
        DPoint3 c = new DPoint3();
        movie.calcCenter(c, null);
        assertEquals(6.0, c.x, 1e-9);

        // Stripping hydrogen counts from the formula leaves only the heavy atoms, C and O, to
        // compare after serialization.
        MMoleculeMovie back = (MMoleculeMovie) roundTrip(movie);
        assertEquals(2, back.getMoleculeCount());
        assertEquals("CO", back.getMolecule(1).getFormula().replaceAll("H\\d*", ""));
        // A null frame array gives an empty movie rather than an error.
        assertTrue(new MMoleculeMovie((Molecule[]) null).isEmpty());
    }

    @Test
    public void electronFlowArrows() throws Exception {
        // The one-argument constructor sets the electron count; the default constructor gives two.
        assertEquals(1, new MEFlow(1).getNumElectrons());
        assertEquals(2, new MEFlow().getNumElectrons());

        Molecule m = bond(0, 1.5);
        MolAtom a = m.getAtom(0), b = m.getAtom(1);
        // The source point spans both atoms and resolves to their bond, while the sink is atom b
        // alone. The source lies at the bond midpoint, x = 0.75, which survives serialization.
        MEFlow f = new MEFlow(new MAtomSetPoint(new MolAtom[] {a, b}), new MAtomSetPoint(b), 1);
        assertSame(m.getBond(0), f.getMolObject(MEFlow.E_SOURCE));
        assertSame(b, f.getMolObject(MEFlow.E_SINK));
        assertEquals(150.0, f.getArcAngle(), 0);

        MEFlow back = (MEFlow) roundTrip(f);
        assertEquals(1, back.getNumElectrons());
        assertEquals(0.75, back.getPoint(0).getLocation().x, 1e-9);
    }

    @Test
    public void draggingTheMidPointBendsTheArc() {
        // A straight line from (0,0) to (4,0), whose mid point starts at (2,0).
        MPolyline line = new MPolyline(new MPoint(0, 0, 0), new MPoint(4, 0, 0));
        assertEquals(2.0, line.getMidPointLocation(0, null).x, 1e-9);

        // Placing the sticky mid point at (2,2) bends the line: the endpoints are 4 apart and
        // (2,2) is 2 above their centre, so it lies on the circle of radius 2, giving a 180-degree
        // arc with the mid point exactly where it was put.
        MMidPoint.Sticky mid = new MMidPoint.Sticky(line, 0);
        mid.setLocation(new DPoint3(2, 2, 0), null);
        // a half circle through (2,2)
        assertEquals(180.0, line.getArcAngle(), 1e-6);
        DPoint3 p = mid.getLocation();
        assertEquals(2.0, p.x, 1e-9);
        assertEquals(2.0, p.y, 1e-9);

        // the draggable mid point: dragging it below the line bends the arc the other way
        MMidPoint free = line.getMidPoint(0);
        // Translating by -3 moves the mid point from (2,2) to (2,-1); the arc flips to a negative
        // angle and the line's own mid point follows it to y = -1.
        CTransform3D down = new CTransform3D();
        down.setTranslation(0, -3, 0);
        free.transform(down, 0, null);
        assertTrue(line.getArcAngle() < 0);
        assertEquals(-1.0, free.getLocation().y, 1e-9);
        assertEquals(-1.0, line.getMidPointLocation(0, null).y, 1e-9);
    }
}
