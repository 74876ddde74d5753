package beldetia.marvin.modules;

/**
 * Iterator and property interfaces over the atoms of a macromolecule, with the secondary
 * structure types they report.
 */
public class MoleculeIterators {
    /** Secondary structure types: no record, helix, sheet and turn. */
    public static final int COIL = 1;
    public static final int HELIX = 2;
    public static final int SHEET = 3;
    public static final int TURN = 4;

    /**
     * Walks a set of atoms. <code>reset</code> goes to the first atom, <code>current</code>
     * gives the atom index of the current one.
     */
    public interface AtomIteratorInterface {
        int getCount();
        void reset();
        boolean hasNext();
        void next();
        int current();
        float getX();
        float getY();
        float getZ();
        int getSecondaryStructureType();
    }

    /**
     * Per-atom properties, by atom index.
     */
    public interface AtomPropertyInterface {
        int getResidueTypeId(int atom);
        int getSecondaryStructureType(int atom);
        float getBFactor(int atom);
    }
}
