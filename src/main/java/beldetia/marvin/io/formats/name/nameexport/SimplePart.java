package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A part with a skeleton of its own: an alkane chain, a ring or a fused ring system (whose
 * skeleton atoms are numbered), a halogen prefix or a one-atom ion. Its substituents are its
 * modifiers. {@link Search} builds the parts and sets their kind.
 */
class SimplePart extends Part {

    static final int NONE = 0, CHAIN = 1, RING = 2, FUSED = 3, HALO = 4, ION = 5;

    /** The atom of the parent part (a structure atom) that this part is on; null for a parent. */
    MolAtom root;
    /** The skeleton: copies of the part's structure atoms (see {@link SubmoleculeBuilder}). */
    Molecule originalMolecule;
    /** Skeleton atom i is structure atom atomIndexMap[i]. */
    int[] atomIndexMap;
    /** The whole structure. */
    Molecule structure;
    Modifiers modifiers = new Modifiers();

    int kind = NONE;
    /** The name of the skeleton ("propane", "benzene", "chloro", "sodium"). */
    String base;
    /** The numberings of the skeleton that its own rules allow. */
    int[][] numberings;
    /** The skeleton atom bonded to the parent, -1 for a parent. */
    int radical = -1;
    int radicalBond;
    int charge = Integer.MAX_VALUE;
    boolean saturated;
    boolean retained;

    /** A part of the whole molecule without a skeleton of its own. */
    SimplePart(Molecule mol) {
        structure = mol;
    }

    /** A part on the given atom of its parent, without a skeleton of its own. */
    SimplePart(MolAtom root) {
        this.root = root;
    }

    /** A part whose skeleton is the given atoms of the structure. */
    SimplePart(Molecule structure, int[] subset) {
        this.structure = structure;
        this.atomIndexMap = subset;
        this.originalMolecule = SubmoleculeBuilder.build(structure, subset);
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    /** Index of a structure atom in the skeleton, or -1. */
    int localIndex(MolAtom atom) {
        if (atomIndexMap == null) {
            return -1;
        }
        for (int i = 0; i < atomIndexMap.length; i++) {
            if (structure.getAtom(atomIndexMap[i]) == atom) {
                return i;
            }
        }
        return -1;
    }

    /** Makes the given skeleton atom the one bonded to the parent. */
    void setRadical(MolAtom atom, int bondType) {
        radical = originalMolecule.indexOf(atom);
        radicalBond = bondType;
    }

    int getCharge() {
        return kind == ION ? charge : Integer.MAX_VALUE;
    }

    void addSubstituent(Part s) {
        MolAtom at = s instanceof SimplePart ? ((SimplePart) s).root : null;
        int i = localIndex(at);
        if (i < 0) {
            throw new Error("Substituent not on the part");
        }
        s.parent = this;
        modifiers.add(s, i);
    }

    Part getRealParent(MolAtom atom) {
        if (originalMolecule != null) {
            for (int i = originalMolecule.getAtomCount(); --i >= 0;) {
                if (SubmoleculeBuilder.originalAtom(originalMolecule.getAtom(i)) == atom) {
                    return this;
                }
            }
        }
        for (int i = 0; i < modifiers.size(); i++) {
            Part p = modifiers.get(i).part.getRealParent(atom);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    int[][][] recognize() {
        if (numberings == null) {
            return null;
        }
        int[][][] r = new int[numberings.length][][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new int[][] {null, numberings[i]};
        }
        return r;
    }

    /**
     * The numberings that give the lowest locant to the bond to the parent, then the lowest
     * locants to the substituents, then the lowest locants to the substituent cited first.
     */
    int[][][] bestNumberings() {
        int[][][] r = recognize();
        if (r == null) {
            return null;
        }
        List best = new ArrayList();
        int[] bestKey = null;
        for (int i = 0; i < r.length; i++) {
            int[] key = numberingKey(r[i][1]);
            int c = bestKey == null ? -1 : RingSystem.compare(key, bestKey);
            if (c < 0) {
                best.clear();
                bestKey = key;
            }
            if (c <= 0) {
                best.add(r[i]);
            }
        }
        return (int[][][]) best.toArray(new int[best.size()][][]);
    }

    /** Locants in the order the rules compare them. */
    private int[] numberingKey(int[] num) {
        int n = modifiers.size();
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = num[modifiers.get(i).atom];
        }
        Modifiers.sortLocants(all);
        int[] key = new int[1 + 2 * n];
        key[0] = radical >= 0 ? Util.order(num[radical]) : 0;
        for (int i = 0; i < n; i++) {
            key[1 + i] = Util.order(all[i]);
        }
        List groups = modifiers.groups();
        int k = 1 + n;
        for (int g = 0; g < groups.size(); g++) {
            List group = (List) groups.get(g);
            int[] loc = new int[group.size()];
            for (int j = 0; j < loc.length; j++) {
                loc[j] = num[((Substituent) group.get(j)).atom];
            }
            Modifiers.sortLocants(loc);
            for (int j = 0; j < loc.length; j++) {
                key[k++] = Util.order(loc[j]);
            }
        }
        return key;
    }

    private int[] bestNumbering() {
        int[][][] best = bestNumberings();
        return best == null || best.length == 0 ? null : best[0][1];
    }

    /**
     * True if the substituent prefixes need locants: not on one-atom skeletons, nor for the
     * single substituent of ethane, benzene or a cycloalkane.
     */
    boolean locantsNeeded() {
        if (recognize() == null || originalMolecule.getAtomCount() == 1) {
            return false;
        }
        boolean uniform = kind == CHAIN && originalMolecule.getAtomCount() == 2
                || kind == RING && (saturated || "benzene".equals(base));
        return !(uniform && radical < 0 && modifiers.size() == 1);
    }

    /** Prints the substituent prefixes. */
    void namePrefix(int[] parentNumbering, int[] numbering, boolean finalPart, boolean first,
                    boolean locants, StringBuffer sb) {
        if (!modifiers.isEmpty()) {
            modifiers.printSubstituents(locants ? numbering : null, sb);
        }
    }

    String nameDescriptor(int[] numbering, int[] attachedNumbering, boolean finalPart,
                          boolean first) {
        return nameDescriptor(numbering, attachedNumbering, finalPart, first, false);
    }

    String nameDescriptor(int[] numbering, int[] attachedNumbering, boolean finalPart,
                          boolean first, boolean initial) {
        return base;
    }

    String getName() {
        if (kind == ION || kind == HALO) {
            return base;
        }
        int[] num = bestNumbering();
        StringBuffer sb = new StringBuffer();
        namePrefix(null, num, true, true, locantsNeeded(), sb);
        sb.append(nameDescriptor(null, num, true, true));
        return sb.toString();
    }

    String getPrefixName() {
        if (kind == NONE) {
            return getName();
        }
        if (kind == HALO) {
            return base;
        }
        if (radicalBond != 1) {
            throw new Error("Unsupported substituent bonded by a multiple bond");
        }
        int[] num = bestNumbering();
        StringBuffer sb = new StringBuffer();
        namePrefix(null, num, false, true, locantsNeeded(), sb);
        if (kind == CHAIN) {
            // the chain is numbered from the atom bonded to the parent
            sb.append(Chem.stem(originalMolecule.getAtomCount())).append("yl");
            return sb.toString();
        }
        String name = nameDescriptor(null, num, false, true);
        if (hasSaturatedBase()) {
            sb.append(name, 0, name.length() - 3).append("yl");
        } else if ("benzene".equals(name)) {
            sb.append("phenyl");
        } else {
            sb.append(name.endsWith("e") ? name.substring(0, name.length() - 1) : name)
              .append('-').append(Util.locant(num[radical])).append("-yl");
        }
        return sb.toString();
    }

    boolean complex() {
        if (kind == HALO) {
            return false;
        }
        return !modifiers.isEmpty() || getPrefixName().matches(".*[0-9].*");
    }

    boolean ignoreHeteroAtoms() {
        return retained;
    }

    boolean hasRetainedName() {
        return retained;
    }

    boolean hasSaturatedBase() {
        return kind == RING && saturated;
    }
}
