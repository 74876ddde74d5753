/*
 * Builds the prefix name for a linking oxygen, sulfur, selenium or tellurium atom, or for a bonded
 * pair of them (the peroxide form), that joins a substituent part to the rest of the molecule.
 * getName merges a directly nested single ether of the same element into a peroxide. It then takes
 * the substituent's prefix and picks a phenoxy form, a shortened alkoxy form, a parenthesized form
 * or plain concatenation. Any modifiers are printed in front. complex() and nameDescriptor both
 * rerun getName, and setSubstituent must have been called beforehand because getName dereferences
 * the substituent.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

abstract class Ether extends SimplePart {

    /**
     * True when two linked hetero atoms are named as one unit; set by the three-argument
     * constructor or by the merge in getName.
     */
    boolean peroxide;

    MolAtom atom;
    /**
     * Peroxide atom.
     */
    MolAtom atom2;

    /**
     * Atomic number of the linking atom; etherAnalogPrefix accepts only 8, 16, 34 and 52 and
     * throws an Error for anything else.
     */
    int atno;

    String name;
    private Part substituent;
    /**
     * Written by getName; reports whether the resulting prefix counts as complex.
     */
    boolean complex;

    Ether(Molecule origMol, int atno) {
        super(origMol);
        this.atno = atno;
    }

    Ether(MolAtom root, MolAtom atom) {
        super(root);
        this.atom = atom;
        atno = atom.getAtno();
    }

    Ether(MolAtom root, MolAtom atom1, MolAtom atom2) {
        this(root, atom1);
        this.atom2 = atom2;
        peroxide = atom2 != null;
    }

    String getName() {
        // A nested single ether of the same element is absorbed: its substituent is taken over and
        // its atom becomes atom2. Because this changes fields, later calls see the chain already
        // merged.
        if (!peroxide && substituent instanceof Ether) {
            Ether s = (Ether) substituent;
            if (s.atom.getAtno() == atno) {
                substituent = s.substituent;
                atom2 = s.atom;
                peroxide = true;
            }
        }

        String a = substituent.getPrefixName();

        // Example: oxygen with substituent prefix "4-methylphenyl" drops the six letters "phenyl"
        // and gives "4-methylphenoxy".
        if (atno == 8 && !peroxide && a.endsWith("phenyl")) {
            name = a.substring(0, a.length() - 6) + "phenoxy";
            complex = false;
        } else {
            String p = etherName();
            // The identity test matches only the literal "oxy" returned unchanged by etherName, so
            // a lambda-prefixed name is never shortened. Example: "ethyl" gives l=2, and "eth" +
            // "oxy" = "ethoxy".
            int l = p == "oxy" ? shortName(a) : 0;
            if (l > 0) {
                name = a.substring(0, a.length() - l) + p;
                complex = substituent.complex();
            } else if (substituent.complex()) {
                name = Util.parenthesize(a) + p;
                complex = true;
            } else {
                name = a + p;
                complex = true;
            }
        }


        // With modifiers present, their prefixes are printed first and the ether name is appended
        // through Util.appendRemovingVowel.
        if (modifiers.isEmpty()) return name;
        StringBuffer sb = new StringBuffer();
        modifiers.printSubstituents(null, sb);
        Util.appendRemovingVowel(name, sb);
        return sb.toString();
    }

    /**
     * Creates the ether part of the name from etherAnalogPrefix, prefixed
     * with a lambda locant when the hetero atom has a nonstandard valence.
     */
    String etherName() {
        String prefix = etherAnalogPrefix();

        int lambda = atom == null ? -1 : HeteroAnalyser.lambdaValence(atom);
        if (lambda <= 0) {
            return prefix;
        }

        StringBuffer sb = new StringBuffer("-");
        HeteroAnalyser.printLambda(lambda, sb);
        sb.append('-').append(prefix);
        return sb.toString();
    }

    String etherAnalogPrefix() {
        switch (atno) {
        case 8:
            return peroxide ? "peroxy" : isRadical() ? "oxidanyl" : "oxy";
        case 16:
            return peroxide ? "disulfanyl" : "sulfanyl";
        case 34:
            return peroxide ? "diselanyl" : "selanyl";
        case 52:
            return peroxide ? "ditellanyl" : "tellanyl";
        }
        throw new Error("incorrect ether");
    }

    /**
     * Returns how many trailing characters to cut before "oxy": 2 for the ...yl endings ("methyl"
     * ends in "ethyl", so it gives "methoxy"), 3 for the ...ane endings, and 0 meaning no
     * shortening.
     */
    static int shortName(String s) {
        if (s.endsWith("ethyl") || s.endsWith("propyl") || s.endsWith("butyl")) {
            return 2;
        }
        if (s.endsWith("ethane") || s.endsWith("propane") || s.endsWith("butane")) {
            return 3;
        }
        return 0;
    }

    /**
     * Calls getName only for its side effect of setting the complex field.
     */
    boolean complex() {
        getName();
        return complex;
    }

    boolean isRadical() {
        return atom == null ? false : Chem.isRealRadical(atom);
    }

    int[][][] recognize() {
        return null;
    }

    String nameDescriptor(int[] numbering, int[] attachedNumbering,
                          boolean finalPart, boolean first) {
        return getName();
    }

    /**
     * Returns this when the given original atom maps to either of this ether's atoms; otherwise it
     * asks the substituent, then the superclass.
     */
    Part getRealParent(MolAtom atom) {
        if (this.atom != null && atom == SubmoleculeBuilder.originalAtom(this.atom)) {
            return this;
        }
        if (atom2 != null && atom == SubmoleculeBuilder.originalAtom(atom2)) {
            return this;
        }
        Part p = substituent.getRealParent(atom);
        if (p != null) {
            return p;
        }
        return super.getRealParent(atom);
    }

    Part getSubstituent() {
        return substituent;
    }

    /**
     * Also sets the back-link so that the substituent's parent is this ether.
     */
    void setSubstituent(Part substituent) {
        this.substituent = substituent;
        substituent.parent = this;
    }

    /**
     * Ignores the part already held as the ether's own substituent, so it is not added a second
     * time as an ordinary substituent.
     */
    void addSubstituent(Part s) {
        if (s == substituent) {
            return;
        }
        super.addSubstituent(s);
    }

}
