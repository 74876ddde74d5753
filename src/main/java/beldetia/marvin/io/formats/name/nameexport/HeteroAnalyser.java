package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Valence analysis of hetero atoms (the lambda convention).
 */
class HeteroAnalyser {

    /**
     * Gets the bonding number of the atom when it differs from the element's standard one
     * (e.g. 4 for a four-bonded sulfur), or 0 for a standard (or unknown) element.
     */
    static int lambdaValence(MolAtom atom) {
        int standard;
        switch (atom.getAtno()) {
        case 8: case 16: case 34: case 52: standard = 2; break;
        case 7: case 15: case 33: standard = 3; break;
        case 9: case 17: case 35: case 53: standard = 1; break;
        default: return 0;
        }
        int valence = atom.getImplicitHcount();
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            int t = ((MolBond) atom.getEdge(i)).getType();
            valence += t >= 1 && t <= 3 ? t : 1;
        }
        // a charge changes the standard valence by one (N+ four-bonded, O+ three-bonded)
        valence -= atom.getCharge();
        return valence == standard ? 0 : valence;
    }

    /** Prints the lambda locant, e.g. "λ4". */
    static void printLambda(int lambda, StringBuffer sb) {
        sb.append('\u03bb').append(lambda);
    }
}
