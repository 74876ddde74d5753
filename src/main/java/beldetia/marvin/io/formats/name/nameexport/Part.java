package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * A piece of a structure that has a name: a parent hydride, a substituent, an ion or an
 * ether bridge.
 */
abstract class Part {

    /** The part this one substitutes, or null for a parent. */
    Part parent;

    /** The name of the part as a parent (a whole name). */
    abstract String getName();

    /** The charge of an ion, or Integer.MAX_VALUE for a neutral parent fragment. */
    int getCharge() {
        return Integer.MAX_VALUE;
    }

    /** The name of the part as a substituent prefix ("ethyl", "4-methylphenyl"). */
    abstract String getPrefixName();

    /** True if the prefix must be put in parentheses when it substitutes. */
    abstract boolean complex();

    /** The part that holds the given structure atom (this part or one of its substituents). */
    abstract Part getRealParent(MolAtom atom);

    abstract void addSubstituent(Part s);

    /** The numberings of the skeleton: [i][1] is the locant of each skeleton atom. */
    abstract int[][][] recognize();

    /** The name of the skeleton itself ("propane", "pyridine"). */
    abstract String nameDescriptor(int[] numbering, int[] attachedNumbering,
                                   boolean finalPart, boolean first);

    /** Marks the modifiers that this part names already (toRemove). */
    void removeSubstituents(ArrayList modifiers) {
    }

    /** True if hetero atoms of the skeleton are part of the name (no replacement prefixes). */
    boolean ignoreHeteroAtoms() {
        return false;
    }

    /** True for a skeleton with a retained name (benzene, pyridine, ...). */
    boolean hasRetainedName() {
        return false;
    }

    /** True for a saturated skeleton (alkane, cycloalkane): its prefix ends in "yl". */
    boolean hasSaturatedBase() {
        return false;
    }

    /** True if the name takes no indicated hydrogen. */
    boolean noHydro() {
        return true;
    }
}
