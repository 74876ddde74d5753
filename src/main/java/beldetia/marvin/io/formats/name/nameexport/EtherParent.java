/*
 * An ether sitting between two parts that are known at construction. setParent decides which part
 * is the parent chain and makes the other one the named substituent. On that substituent it marks
 * as a radical the atom bonded to the ether atom. getName throws an Error until setParent has run.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class EtherParent extends Ether {

    Part part1, part2, parent;
    MolAtom globalOxygenAtom;

    public EtherParent(Molecule origMol, MolAtom root, int atno, Part part1, Part part2, MolAtom oxygenAtom) {
        super(origMol, atno);
        this.root = root;
        this.part1 = part1;
        this.part2 = part2;
        this.globalOxygenAtom = oxygenAtom;
    }

    void setParent(Part parent) {
        // Only part1 is tested, so any argument other than part1, including one matching neither
        // part, makes part2 the parent.
        if (part1 == parent) {
            this.parent = part1;
            setSubstituent(part2);
        } else {
            this.parent = part2;
            setSubstituent(part1);
        }
        if (getSubstituent() instanceof SimplePart) {
            setRadicalFromRoot((SimplePart) getSubstituent(), globalOxygenAtom);
        }
    }

    /**
     * Scans the substituent's atoms from last to first, maps each to the original molecule, and
     * flags the first atom bonded to root as a radical with that bond's type. If no atom is
     * bonded, nothing is set.
     */
    private void setRadicalFromRoot(SimplePart s, MolAtom root) {
        Molecule mol = s.originalMolecule;
        for (int k = mol.getAtomCount(); --k >=0;) {
            MolAtom atom = mol.getAtom(k);
            MolAtom orig = SubmoleculeBuilder.originalAtom(atom);
            MolBond bond = (MolBond) orig.getEdgeTo(root);
            if (bond != null) {
                s.setRadical(atom, bond.getType());
                break;
            }
        }
    }

    String getName() {
        if (parent == null) {
            throw new Error("Unset parent for ether");
        }
        return super.getName();
    }

}
