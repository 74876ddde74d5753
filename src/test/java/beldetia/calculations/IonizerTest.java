/*
 * Checks the Ionizer engine: charges and hydrogen counts of the major microspecies at fixed pH
 * values, the sorted microspecies distribution, the groups the site finder accepts, the overflow
 * hand-off to ProteinIonization and the critical-error flag. Distribution results need the call
 * order setMolecule, calcMicroSpecies, calcMsDistribution before the sorted getters are read. One
 * test checks that a getMajorMicroSpecies call leaves the molecule given to setMolecule in place.
 */
package beldetia.calculations;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The microspecies calculation stops at the licence check, so its engine is tested directly.
 */
public class IonizerTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    /** Charges of the given atoms of the major microspecies at each pH. */
    private static void assertMajor(String smiles, int[] atoms, double[] pHs, int[][] charges) throws Exception {
        Molecule m = mol(smiles);
        Ionizer ionizer = new Ionizer();
        // charges[p][k] is the expected charge of atoms[k] at pHs[p], and one Ionizer serves all
        // pH values of a molecule.
        for (int p = 0; p < pHs.length; p++) {
            Molecule ms = ionizer.getMajorMicroSpecies(pHs[p], m);
            // Checked before the charges, so a failed calculation is reported as such and not as a
            // wrong charge.
            assertFalse(ionizer.getCriticalErrorFlag());
            for (int k = 0; k < atoms.length; k++)
                assertEquals(smiles + " at pH " + pHs[p] + ", atom " + atoms[k],
                             charges[p][k], ms.getAtom(atoms[k]).getCharge());
        }
        // Every caller passes a neutral SMILES, so a nonzero charge here means the input molecule
        // was altered instead of a new one being returned.
        assertEquals("the input is not changed", 0, m.getAtom(atoms[0]).getCharge());
    }

    private static final double[] PH = {2, 7.4, 12};

    /**
     * Atom indices follow SMILES order: in NCC(=O)O atom 0 is the N and atom 4 is the hydroxyl O.
     */
    @Test
    public void majorMicrospeciesAtPh2And7And12() throws Exception {
        // acetic acid: O3 is the OH
        assertMajor("CC(=O)O", new int[] {3}, PH, new int[][] {{0}, {-1}, {-1}});
        // glycine: cation, zwitterion, anion
        assertMajor("NCC(=O)O", new int[] {0, 4}, PH, new int[][] {{1, 0}, {1, -1}, {0, -1}});
        // 1,4-diaminobutane
        assertMajor("NCCCCN", new int[] {0, 5}, PH, new int[][] {{1, 1}, {1, 1}, {0, 0}});
    }

    @Test
    public void hydrogensFollowTheCharge() throws Exception {
        Ionizer ionizer = new Ionizer();
        Molecule ms = ionizer.getMajorMicroSpecies(7.4, mol("NCC(=O)O"));
        // The zwitterion's nitrogen carries three hydrogens and the deprotonated oxygen carries
        // none.
        assertEquals(3, ms.getAtom(0).getHcount());
        assertEquals(0, ms.getAtom(4).getHcount());
        // an ionized input is neutralized where the site is neutral
        ms = ionizer.getMajorMicroSpecies(12, mol("[NH3+]CC([O-])=O"));
        // At pH 12 the ammonium nitrogen loses its charge and one hydrogen, which leaves NH2.
        assertEquals(0, ms.getAtom(0).getCharge());
        assertEquals(2, ms.getAtom(0).getHcount());
    }

    @Test
    public void distributionIsSortedAndSumsTo100() throws Exception {
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(mol("NCC(=O)O"));
        ionizer.calcMicroSpecies();
        // Glycine has two sites, each charged or neutral, so there are 2 × 2 = 4 microspecies.
        assertEquals(4, ionizer.getMicroSpeciesCount());
        ionizer.calcMsDistribution(7.4);
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += ionizer.getSortedMsDistribution(i);
            if (i > 0)
                assertTrue(ionizer.getSortedMsDistribution(i) <= ionizer.getSortedMsDistribution(i - 1));
        }
        assertEquals(100, sum, 1e-9);
        Molecule top = ionizer.getSortedMicroSpecies(0);
        assertEquals(1, top.getAtom(0).getCharge());
        assertEquals(-1, top.getAtom(4).getCharge());
        // at the pKa of acetic acid both forms have half
        ionizer.setMolecule(mol("CC(=O)O"));
        ionizer.calcMicroSpecies();
        // With the pH equal to the pKa, the ratio 10^(pH − pKa) is 1, so the largest of the two
        // forms holds exactly 50 percent.
        ionizer.calcMsDistribution(Ionizer.PKA_CARBOXYLIC);
        assertEquals(50, ionizer.getSortedMsDistribution(0), 1e-9);
    }

    @Test
    public void groupsOfThePkaTable() throws Exception {
        String[] smiles = {"Oc1ccccc1", "Nc1ccccc1", "c1ccncc1", "c1c[nH]cn1", "NC(N)=N", "CS(=O)(=O)O", "CC(N)=O", "CO"};
        // Phenol, aniline, pyridine, imidazole, guanidine and the sulfonic acid are each expected
        // to have one site; the amide and methanol have none.
        int[] sites = {1, 1, 1, 1, 1, 1, 0, 0};
        for (int i = 0; i < smiles.length; i++)
            assertEquals(smiles[i], sites[i], Ionizer.findSites(mol(smiles[i])).size());
        // phenol neutral and guanidine protonated at pH 7.4; aniline protonated only at pH 2
        Ionizer ionizer = new Ionizer();
        assertEquals(0, ionizer.getMajorMicroSpecies(7.4, mol("Oc1ccccc1")).getAtom(0).getCharge());
        assertEquals(1, ionizer.getMajorMicroSpecies(7.4, mol("NC(N)=N")).getAtom(3).getCharge());
        assertEquals(0, ionizer.getMajorMicroSpecies(7.4, mol("Nc1ccccc1")).getAtom(0).getCharge());
        assertEquals(1, ionizer.getMajorMicroSpecies(2, mol("Nc1ccccc1")).getAtom(0).getCharge());
    }

    @Test
    public void tooManySitesOverflowToProteinIonization() throws Exception {
        // eleven amines: past the limit of ten enumerated sites
        Molecule m = mol("NCCNCCNCCNCCNCCNCCNCCNCCNCCNCCN");
        Ionizer ionizer = new Ionizer();
        // Eleven sites are past the limit, so the overflow flag is set, 11 is recorded as the
        // count and the argument itself is returned.
        Molecule same = ionizer.getMajorMicroSpecies(7.4, m);
        assertTrue(ionizer.getIonOverflowStatus());
        assertEquals(11, ionizer.getMaxIonsCounter());
        assertSame(m, same);
        // ProteinIonization is expected to handle the same molecule and protonate both terminal
        // amines at 7.4.
        Molecule ms = new ProteinIonization().getMajorMicroSpecies(7.4, m);
        assertEquals(1, ms.getAtom(0).getCharge());
        assertEquals(1, ms.getAtom(ms.getAtomCount() - 1).getCharge());
    }

    @Test
    public void inconsistentStructureSetsTheCriticalFlag() throws Exception {
        Ionizer ionizer = new Ionizer();
        // Atom 1 has six carbon neighbours, and setMolecule alone raises the flag before any
        // calculation runs.
        ionizer.setMolecule(mol("CC(C)(C)(C)(C)C"));
        assertTrue(ionizer.getCriticalErrorFlag());
    }

    @Test
    public void aMajorSpeciesCallKeepsTheSetMolecule() throws Exception {
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(mol("NCCNCCNCCNCCNCCNCCNCCNCCNCCNCCN"));
        ionizer.calcMicroSpecies();
        ionizer.getMajorMicroSpecies(7.4, mol("CC(C)(C)(C)(C)C"));
        // The distribution and the recount use the eleven-amine molecule set above, so one species
        // holds 100 percent; they do not reflect the molecule passed to getMajorMicroSpecies.
        ionizer.calcMsDistribution(7.4);
        assertEquals(100, ionizer.getSortedMsDistribution(0), 1e-9);
        ionizer.calcMicroSpecies();
        assertEquals(1, ionizer.getMicroSpeciesCount());
    }

    @Test(expected = LicenseException.class)
    public void thePluginStopsAtTheLicenceCheck() throws Exception {
        MajorMicrospeciesPlugin plugin = new MajorMicrospeciesPlugin();
        plugin.setpH(7.4);
        plugin.setMolecule(mol("CC(=O)O"));
        plugin.run();
    }
}
