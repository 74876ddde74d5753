package beldetia.marvin.io.formats.name.nameexport;

/**
 * A substituent of a part: the part that substitutes and the skeleton atom it is on.
 */
class Substituent {

    Part part;
    /** Index of the substituted atom in the parent's skeleton. */
    int atom;
    /** Set when another modifier already names this part. */
    boolean toRemove;

    Substituent(Part part, int atom) {
        this.part = part;
        this.atom = atom;
    }
}
