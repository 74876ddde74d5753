/*
 * Builds small molecules from text, runs CanonicTautomer on them and compares results through
 * form, a string of bond types followed by hydrogen counts. The tests expect both tautomers of a
 * compound to reach one canonical form, scores to order forms, and a valence error to set the
 * critical flag.
 */
package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

public class CanonicTautomerTest {

    /** Atoms by symbol ("N C O"), bonds as "1=2 2-3" (1-based; - single, = double). */
    static Molecule mol(String atoms, String bonds) {
        Molecule m = new Molecule();
        for (String s : atoms.split(" ")) {
            m.add(new MolAtom(MolAtom.numOf(s)));
        }
        for (String b : bonds.split(" ")) {
            // Takes '-' when found past the start, else '='; "2=7" has no '-', so p points at '='.
            int p = b.indexOf('-') > 0 ? b.indexOf('-') : b.indexOf('=');
            // Atom numbers are 1-based, hence the minus one.
            m.add(new MolBond(m.getAtom(Integer.parseInt(b.substring(0, p)) - 1),
                    m.getAtom(Integer.parseInt(b.substring(p + 1)) - 1), b.charAt(p) == '-' ? 1 : 2));
        }
        return m;
    }

    /** Bond types and hydrogen counts: equal for the same tautomer. */
    static String form(Molecule m) {
        // Example: acetone "1-2 2=3 2-4" gives "121 3 0 0 3".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getBondCount(); i++) {
            sb.append(m.getBond(i).getType());
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(' ').append(m.getAtom(i).getImplicitHcount());
        }
        return sb.toString();
    }

    static String canonical(Molecule m, boolean dominant) {
        CanonicTautomer ct = new CanonicTautomer();
        ct.setCanonicType(dominant);
        ct.setMolecule(m);
        ct.calcCanonicalTautomer();
        // Every case run through this helper must finish without a critical error.
        assertFalse(ct.getCriticalErrorFlag());
        return form(ct.getCanonicalTautomer());
    }

    static final String PYRIDINE_RING = "1=2 2-3 3=4 4-5 5=6 6-1 2-7";

    /** Each pair: two tautomers of one compound, and the canonical form expected. */
    @Test
    public void sameCanonicalFormFromEitherTautomer() {
        String[][] pairs = {
            // 2-hydroxypyridine / 2-pyridone: the aromatic hydroxy form
            {"N C C C C C O", "1=2 2-3 3=4 4-5 5=6 6-1 2-7", "1-2 2-3 3=4 4-5 5=6 6-1 2=7",
             "2121211 0 0 1 1 1 1 1"},
            // acetylacetone: the diketo form
            {"C C O C C O C", "1-2 2=3 2-4 4-5 5=6 5-7", "1-2 2-3 2=4 4-5 5=6 5-7",
             "121121 3 0 0 2 0 0 3"},
            // acetone / propen-2-ol: the keto form
            {"C C O C", "1-2 2=3 2-4", "1-2 2-3 2=4", "121 3 0 0 3"}};
        // Each pair is checked in both canonic types, from both tautomer inputs.
        for (String[] p : pairs) {
            for (boolean dominant : new boolean[] {true, false}) {
                assertEquals(p[3], canonical(mol(p[0], p[1]), dominant));
                assertEquals(p[3], canonical(mol(p[0], p[2]), dominant));
            }
        }
    }

    @Test
    public void scoresRankTwoForms() {
        double hydroxy = new CanonicTautomer().calcTautomerScore(mol("N C C C C C O", PYRIDINE_RING));
        double pyridone = new CanonicTautomer().calcTautomerScore(
                mol("N C C C C C O", "1-2 2-3 3=4 4-5 5=6 6-1 2=7"));
        // The hydroxy form must outscore the other form, and a second run must give exactly the
        // same score.
        assertTrue(hydroxy > pyridone);
        assertEquals(hydroxy, new CanonicTautomer().calcTautomerScore(mol("N C C C C C O", PYRIDINE_RING)), 0);
        Molecule aromatic = mol("N C C C C C O", PYRIDINE_RING);
        aromatic.aromatize(2);
        // Calling aromatize(2) must leave the score unchanged up to 1e-9.
        assertEquals(hydroxy, new CanonicTautomer().calcTautomerScore(aromatic), 1e-9);
    }

    /** A valence error stops the search; the input comes back unchanged. */
    @Test
    public void valenceErrorIsCriticalError() {
        // Atom 1 is a carbon with five single bonds, which is the valence error.
        Molecule m = mol("C C C C C C O", "1-2 1-3 1-4 1-5 1-6 2=7");
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(m);
        ct.calcCanonicalTautomer();
        assertTrue(ct.getCriticalErrorFlag());
        // The bond types 111112 and hydrogen counts match the input as built.
        assertEquals("111112 0 1 3 3 3 3 0", form(ct.getCanonicalTautomer()));
    }

    @Test
    public void valenceErrorGivesNoScore() {
        // A molecule with a valence error must get a NaN score.
        assertTrue(Double.isNaN(new CanonicTautomer().calcTautomerScore(mol("C C C C C C O", "1-2 1-3 1-4 1-5 1-6 2=7"))));
    }
}
