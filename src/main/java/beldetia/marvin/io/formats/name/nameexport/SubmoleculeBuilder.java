package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the skeleton of a part: a molecule of copies of some atoms of a structure and the
 * bonds among them. Atom i of the skeleton is the copy of structure atom subset[i].
 */
class SubmoleculeBuilder {

    /** Copy to original atom, for every skeleton ever built (weak keys). */
    private static final Map ORIGINALS = new WeakHashMap();

    static Molecule build(Molecule structure, int[] subset) {
        Molecule m = new Molecule();
        MolAtom[] copies = new MolAtom[structure.getAtomCount()];
        for (int i = 0; i < subset.length; i++) {
            MolAtom orig = structure.getAtom(subset[i]);
            MolAtom a = new MolAtom(orig.getAtno());
            a.setCharge(orig.getCharge());
            a.setImplicitHcount(orig.getImplicitHcount());
            m.add(a);
            copies[subset[i]] = a;
            synchronized (ORIGINALS) {
                ORIGINALS.put(a, orig);
            }
        }
        for (int k = 0; k < structure.getBondCount(); k++) {
            MolBond b = structure.getBond(k);
            MolAtom a1 = copies[structure.indexOf(b.getAtom1())];
            MolAtom a2 = copies[structure.indexOf(b.getAtom2())];
            if (a1 != null && a2 != null) {
                m.add(new MolBond(a1, a2, b.getType()));
            }
        }
        return m;
    }

    /** The structure atom a skeleton atom copies, or the atom itself if it is no copy. */
    static MolAtom originalAtom(MolAtom atom) {
        synchronized (ORIGINALS) {
            MolAtom orig = (MolAtom) ORIGINALS.get(atom);
            return orig == null ? atom : orig;
        }
    }
}
