package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Major protonation state of large molecules (proteins, peptides) with more ionizable sites than
 * the {@link Ionizer} enumerates: every site is set to the state it is mostly in at the pH, with
 * no limit on the number of sites and no enumeration.
 */
public class ProteinIonization {

    public ProteinIonization() {
    }

    /**
     * @return a copy of the molecule with each ionizable site in its major state at the pH
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        return Ionizer.majorSpecies(mol, Ionizer.findSites(mol), pH);
    }
}
