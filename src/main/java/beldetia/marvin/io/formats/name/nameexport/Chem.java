package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Chemical vocabulary of the naming engine: multiplying prefixes, alkane stems, element and
 * ion names.
 */
class Chem {

    private static final String[] GREEK = {"", "", "di", "tri", "tetra", "penta", "hexa",
        "hepta", "octa", "nona", "deca"};

    private static final String[] STEMS = {null, "meth", "eth", "prop", "but", "pent", "hex",
        "hept", "oct", "non", "dec", "undec", "dodec", "tridec", "tetradec", "pentadec",
        "hexadec", "heptadec", "octadec", "nonadec", "icos"};

    /** Multiplier of simple prefixes and ions: 2 gives "di". */
    static String greek(int n) {
        if (n >= GREEK.length) {
            throw new Error("Unsupported multiplicity " + n);
        }
        return GREEK[n];
    }

    /** Multiplier of complex prefixes and names in parentheses: 2 gives "bis". */
    static String complexMultiplier(int n) {
        switch (n) {
        case 1: return "";
        case 2: return "bis";
        case 3: return "tris";
        default: return greek(n) + "kis";
        }
    }

    /** The alkane stem of an n-carbon chain ("prop" for 3). */
    static String stem(int n) {
        if (n < 1 || n >= STEMS.length) {
            throw new Error("Unsupported chain of " + n + " carbon atoms");
        }
        return STEMS[n];
    }

    /** Substituent prefixes of the halogens. */
    static String haloPrefix(int atno) {
        switch (atno) {
        case 9: return "fluoro";
        case 17: return "chloro";
        case 35: return "bromo";
        case 53: return "iodo";
        }
        return null;
    }

    /**
     * Name of a one-atom ion (or of the hydrogen ion), or null when the engine has none.
     */
    static String ionName(int atno, int charge) {
        if (charge > 0) {
            switch (atno) {
            case 1: return charge == 1 ? "hydrogen" : null;
            case 3: return "lithium";
            case 11: return "sodium";
            case 19: return "potassium";
            case 37: return "rubidium";
            case 55: return "caesium";
            case 12: return "magnesium";
            case 20: return "calcium";
            case 38: return "strontium";
            case 56: return "barium";
            case 13: return "aluminium";
            case 30: return "zinc";
            case 47: return "silver";
            }
        } else if (charge < 0) {
            switch (atno) {
            case 9: return "fluoride";
            case 17: return "chloride";
            case 35: return "bromide";
            case 53: return "iodide";
            case 8: return charge == -2 ? "oxide" : null;
            case 16: return charge == -2 ? "sulfide" : null;
            case 1: return "hydride";
            }
        }
        return null;
    }

    /** True if the atom carries an unpaired electron. */
    static boolean isRealRadical(MolAtom atom) {
        return atom.getRadical() != 0;
    }
}
