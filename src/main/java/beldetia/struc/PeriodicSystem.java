/*
 * Answers element lookups from static tables that run in parallel, indexed by atomic number minus
 * one. Each getter that reads those tables checks isElement first, so an out-of-range number gets
 * null, 0 or an empty array instead of an exception. The valence table is the exception: it is
 * indexed by the atomic number itself. Isotope types are found by parsing a small text table on
 * each call, and period and group positions are worked out from period boundaries instead of being
 * stored.
 */
package beldetia.struc;

/**
 * Periodic table data of the chemical elements 1 to 109: symbols, names, standard atomic
 * weights, common isotopes, electronegativities, oxidation states, table positions and the
 * valences used for implicit hydrogens. Atomic numbers above 109 are special atoms (see
 * MolAtom).
 */
public class PeriodicSystem {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private PeriodicSystem() {
    }

    /**
     * Entry atno-1 holds the symbol of element atno; its length sets the element range checked by
     * isElement, so every other per-element table needs at least as many entries.
     */
    private static final String[] SYMBOLS = {
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm", "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt"
    };

    private static final String[] NAMES = {
        "Hydrogen", "Helium", "Lithium", "Beryllium", "Boron", "Carbon", "Nitrogen", "Oxygen", "Fluorine", "Neon", "Sodium", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulfur", "Chlorine", "Argon", "Potassium", "Calcium", "Scandium", "Titanium", "Vanadium", "Chromium", "Manganese", "Iron", "Cobalt", "Nickel", "Copper", "Zinc", "Gallium", "Germanium", "Arsenic", "Selenium", "Bromine", "Krypton", "Rubidium", "Strontium", "Yttrium", "Zirconium", "Niobium", "Molybdenum", "Technetium", "Ruthenium", "Rhodium", "Palladium", "Silver", "Cadmium", "Indium", "Tin", "Antimony", "Tellurium", "Iodine", "Xenon", "Caesium", "Barium", "Lanthanum", "Cerium", "Praseodymium", "Neodymium", "Promethium", "Samarium", "Europium", "Gadolinium", "Terbium", "Dysprosium", "Holmium", "Erbium", "Thulium", "Ytterbium", "Lutetium", "Hafnium", "Tantalum", "Tungsten", "Rhenium", "Osmium", "Iridium", "Platinum", "Gold", "Mercury", "Thallium", "Lead", "Bismuth", "Polonium", "Astatine", "Radon", "Francium", "Radium", "Actinium", "Thorium", "Protactinium", "Uranium", "Neptunium", "Plutonium", "Americium", "Curium", "Berkelium", "Californium", "Einsteinium", "Fermium", "Mendelevium", "Nobelium", "Lawrencium", "Rutherfordium", "Dubnium", "Seaborgium", "Bohrium", "Hassium", "Meitnerium"
    };

    private static final double[] MASSES = {
        1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.18, 22.99, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078, 44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38, 69.723, 72.63, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224, 92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71, 121.76, 127.6, 126.9, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24, 145, 150.36, 151.96, 157.25, 158.93, 162.5, 164.93, 167.26, 168.93, 173.05, 174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59, 204.38, 207.2, 208.98, 209, 210, 222, 223, 226, 227, 232.04, 231.04, 238.03, 237, 244, 243, 247, 247, 251, 252, 257, 258, 259, 266, 267, 268, 269, 270, 269, 278
    };

    private static final int[] ISOTOPES = {
        1, 4, 7, 9, 11, 12, 14, 16, 19, 20, 23, 24, 27, 28, 31, 32, 35, 40, 39, 40, 45, 48, 51, 52, 55, 56, 59, 58, 63, 64, 69, 74, 75, 80, 79, 84, 85, 88, 89, 90, 93, 98, 98, 102, 103, 106, 107, 114, 115, 120, 121, 130, 127, 132, 133, 138, 139, 140, 141, 142, 145, 152, 153, 158, 159, 164, 165, 166, 169, 174, 175, 180, 181, 184, 187, 192, 193, 195, 197, 202, 205, 208, 209, 209, 210, 222, 223, 226, 227, 232, 231, 238, 237, 244, 243, 247, 247, 251, 252, 257, 258, 259, 266, 267, 268, 269, 270, 269, 278
    };

    private static final int[] ELECTRONEG = {
        22, 0, 10, 16, 20, 26, 30, 34, 40, 0, 9, 13, 16, 19, 22, 26, 32, 0, 8, 10, 14, 15, 16, 17, 16, 18, 19, 19, 19, 17, 18, 20, 22, 26, 30, 30, 8, 10, 12, 13, 16, 22, 19, 22, 23, 22, 19, 17, 18, 20, 21, 21, 27, 26, 8, 9, 11, 11, 11, 11, 11, 12, 11, 12, 11, 12, 12, 12, 12, 11, 13, 13, 15, 24, 19, 22, 22, 23, 25, 20, 16, 23, 20, 20, 22, 22, 7, 9, 11, 13, 15, 14, 14, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 0, 0, 0, 0, 0, 0
    };

    private static final int[][] OXSTATES = {
        {-1,1}, null, {1}, {2}, {3}, {-4,-3,-2,-1,1,2,3,4}, {-3,-2,-1,1,2,3,4,5}, {-2,-1}, {-1}, null, {1}, {2}, {3}, {-4,4}, {-3,3,5}, {-2,2,4,6}, {-1,1,3,5,7}, null, {1}, {2}, null, {2,3,4}, null, {2,3,6}, {2,3,4,6,7}, {2,3}, {2,3}, {2}, {1,2}, {2}, null, null, {-3,3,5}, {-2,2,4,6}, {-1,1,3,5}, null, null, null, null, null, null, null, null, null, null, null, {1}, null, null, {2,4}, null, null, {-1,1,3,5,7}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, {2,4}, {1,3}, {1,2}, null, {2,4}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null
    };

    /** Standard valences of the main group elements that take implicit hydrogens. */
    private static final int[][] VALENCES = new int[110][];
    static {
        // Slot 0 and any atomic number not assigned here stay null, which getValences returns
        // as-is.
        VALENCES[1] = new int[] {1};
        VALENCES[5] = new int[] {3};
        VALENCES[6] = new int[] {4};
        VALENCES[7] = new int[] {3, 5};
        VALENCES[8] = new int[] {2};
        VALENCES[9] = new int[] {1};
        VALENCES[13] = new int[] {3};
        VALENCES[14] = new int[] {4};
        VALENCES[15] = new int[] {3, 5};
        VALENCES[16] = new int[] {2, 4, 6};
        VALENCES[17] = new int[] {1, 3, 5, 7};
        VALENCES[32] = new int[] {4};
        VALENCES[33] = new int[] {3, 5};
        VALENCES[34] = new int[] {2, 4, 6};
        VALENCES[35] = new int[] {1, 3, 5, 7};
        VALENCES[50] = new int[] {2, 4};
        VALENCES[51] = new int[] {3, 5};
        VALENCES[52] = new int[] {2, 4, 6};
        VALENCES[53] = new int[] {1, 3, 5, 7};
        VALENCES[85] = new int[] {1, 3, 5, 7};
    }

    /** The number of elements (special atom numbers lie above it). */
    public static int getElementCount() {
        return SYMBOLS.length;
    }

    public static boolean isElement(int atno) {
        // The upper bound comes from the symbol table, so adding a symbol widens the range for
        // every getter that relies on this check.
        return atno >= 1 && atno <= SYMBOLS.length;
    }

    public static String getSymbol(int atno) {
        return isElement(atno) ? SYMBOLS[atno - 1] : null;
    }

    public static String getName(int atno) {
        return isElement(atno) ? NAMES[atno - 1] : null;
    }

    /** Standard atomic weight, 0 for a special atom. */
    public static double getMass(int atno) {
        // Because of the range check, atno 0, negative numbers and special atoms above the table
        // all give 0.
        return isElement(atno) ? MASSES[atno - 1] : 0;
    }

    /** Mass number of the most common isotope, 0 for a special atom. */
    public static int getMostFrequentIsotope(int atno) {
        return isElement(atno) ? ISOTOPES[atno - 1] : 0;
    }

    /** Pauling electronegativity times ten, 0 when unknown. */
    public static int getElectroneg(int atno) {
        return isElement(atno) ? ELECTRONEG[atno - 1] : 0;
    }

    /** Common oxidation states, an empty array when none is listed. */
    public static int[] getOxidationStates(int atno) {
        int[] ox = isElement(atno) ? OXSTATES[atno - 1] : null;
        // For a listed element, the table's own array is returned, not a copy, so writing into it
        // changes later results; elements with no entry get a new empty array instead.
        return (ox != null) ? ox : new int[0];
    }

    /**
     * Listed isotopes: atomic number, stable mass numbers, then (after '/') common radioactive
     * ones. Other elements list only their most common isotope.
     */
    private static final String[] ISOTOPE_TABLE = {
        "1:1,2/3", "2:3,4", "3:6,7", "4:9", "5:10,11", "6:12,13/11,14", "7:14,15/13",
        "8:16,17,18/15", "9:19/18", "10:20,21,22", "11:23/22,24", "12:24,25,26", "13:27",
        "14:28,29,30", "15:31/32,33", "16:32,33,34,36/35", "17:35,37/36", "18:36,38,40",
        "19:39,41/40", "20:40,42,43,44,46,48", "26:54,56,57,58", "29:63,65",
        "30:64,66,67,68,70", "34:74,76,77,78,80,82", "35:79,81/76,77,82", "43:/99",
        "53:127/123,124,125,131"
    };

    /**
     * 2 for a stable isotope of the element, 1 for a listed radioactive one, 0 otherwise.
     */
    public static int getIsotopeType(int atno, int massno) {
        // Including the colon in the prefix keeps element 1 from matching entries such as "13:27"
        // or "17:35,37/36".
        String prefix = atno + ":";
        for (int i = 0; i < ISOTOPE_TABLE.length; i++) {
            if (!ISOTOPE_TABLE[i].startsWith(prefix))
                continue;
            // The appended "/ " makes split give at least two parts even when there is no '/', as
            // in "4:9" -> ["9", " "], so parts[1] is always there; "43:/99/ " gives ["", "99", "
            // "], with no stable isotope.
            String[] parts = (ISOTOPE_TABLE[i].substring(prefix.length()) + "/ ").split("/");
            // Pass k=0 checks the stable list and returns 2; pass k=1 checks the radioactive list
            // and returns 1. For carbon, 13 gives 2, 14 gives 1 and 15 gives 0.
            for (int k = 0; k < 2; k++)
                for (String m : parts[k].split(","))
                    if (m.trim().equals(String.valueOf(massno)))
                        return 2 - k;
            // A listed element with an unmatched mass number gives 0, with no fallback to the most
            // frequent isotope.
            return 0;
        }
        // An element missing from the text table counts only its most common isotope as stable;
        // massno 0 never matches, because no table entry is 0.
        return (massno > 0 && massno == getMostFrequentIsotope(atno)) ? 2 : 0;
    }

    /** Atomic number of the element symbol (case sensitive), 0 if not found. */
    public static int findAtomicNumber(String sym) {
        // A linear search by exact string, so "c" or "CL" gives 0 and not carbon or chlorine.
        for (int i = 0; i < SYMBOLS.length; i++)
            if (SYMBOLS[i].equals(sym))
                return i + 1;
        return 0;
    }

    /** Period (1 to 7). */
    public static int getRow(int atno) {
        // Each test is an upper bound on the period's last atomic number, checked in ascending
        // order, so 26 stops at <= 36 and gives period 4; any number above 86 falls through to
        // period 7.
        if (atno <= 2) return 1;
        if (atno <= 10) return 2;
        if (atno <= 18) return 3;
        if (atno <= 36) return 4;
        if (atno <= 54) return 5;
        if (atno <= 86) return 6;
        return 7;
    }

    /**
     * Group column (1 to 18). Lanthanides 58-71 and actinides 90-103 are in group 3, with
     * lanthanum and actinium.
     */
    public static int getColumn(int atno) {
        if (atno == 1) return 1;
        if (atno == 2) return 18;
        int row = getRow(atno);
        // The first atomic number of each period, indexed by period (slot 0 unused); pos is then
        // the offset within the period, starting at 0.
        int start = new int[] {0, 1, 3, 11, 19, 37, 55, 87}[row];
        int pos = atno - start;
        // In periods 2 and 3, offsets 0-1 are the s block and the p block follows right after, so
        // carbon (6, offset 3) maps to 3 + 11 = 14.
        if (row <= 3)
            return (pos < 2) ? pos + 1 : pos + 11;
        // Periods 4 and 5 fill all 18 columns in order: iron 26 is offset 7 from 19, giving column
        // 8.
        if (row <= 5)
            return pos + 1;
        // periods 6 and 7 hold the f block
        if (pos < 3)
            return pos + 1;
        // Offsets 3 to 16 are the fourteen f-block elements (58-71 or 90-103); all of them are put
        // in column 3.
        if (pos < 17)
            return 3;
        // After the f block, columns resume at 4: hafnium 72 is offset 17 from 55, giving 17 - 13
        // = 4, and gold 79 gives 11.
        return pos - 13;
    }

    /**
     * The main group number (1 to 8) of an element in the s or p block, 0 for other elements.
     */
    public static int getGroup(int atno) {
        int c = getColumn(atno);
        // The lanthanide and actinide ranges are turned away here before the column is read.
        if (atno > 57 && atno < 72 || atno > 89 && atno < 104)
            return 0;
        // Columns 1-2 give groups 1-2 directly, and columns 13-18 drop by ten: chlorine, column
        // 17, is group 7, and helium, column 18, is group 8. Columns 3-12 give 0.
        if (c <= 2) return c;
        if (c >= 13) return c - 10;
        return 0;
    }

    /** The standard valences, null for elements without implicit hydrogens. */
    public static int[] getValences(int atno) {
        // Unlike the other getters, this one indexes by atno itself and accepts 0, which holds
        // null; numbers of 110 or more give null rather than throwing.
        return (atno >= 0 && atno < VALENCES.length) ? VALENCES[atno] : null;
    }
}
