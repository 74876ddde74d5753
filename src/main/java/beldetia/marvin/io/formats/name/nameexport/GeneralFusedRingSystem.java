/*
 * Names a fused ring system that splits into exactly two cyclic components fused in a straight
 * line, giving an attached prefix such as "benzo", a bracketed fusion descriptor, and then the
 * parent component's name. create returns null whenever these conditions fail. nameDescriptor gets
 * the shared atoms from fusion, then asks the Fusion helper for the parent numbering before the
 * attached numbering. The order matters because bestParentNumbering can swap the fusion indexes
 * that bestAttachedNumbering and print then read.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class GeneralFusedRingSystem extends SimplePart {

    RingSystem rs;
    int[] ringOrder;
    SimplePart[] components;

    public static SimplePart create(Molecule structure, int[] subset,
                                    RingSystem rs) {

        SimplePart[] components = Search.getCyclicComponents(structure, subset);
        if (components == null || components.length != 2) {
            return null;
        }

        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder == null) {
            return null;
        }
        // Every consecutive triple of rings must be straight. With four rings, the loop checks
        // (1,2,3) and then (0,1,2); with fewer than three rings, nothing is checked.
        for (int k = ringOrder.length; --k >= 2;) {
            if (!rs.straight(ringOrder[k - 2], ringOrder[k - 1], ringOrder[k])) {
                return null;
            }
        }
        return new GeneralFusedRingSystem(structure, subset, rs, ringOrder,
                                          components);
    }

    GeneralFusedRingSystem(Molecule structure, int[] subset,
                           RingSystem rs, int[] ringOrder, SimplePart[] components) {
        super(structure, subset);
        this.rs = rs;
        this.ringOrder = ringOrder;
        this.components = components;
    }

    String nameDescriptor(int[] parent, int[] child, boolean bestPart, boolean initialPart) {
        StringBuffer sb = new StringBuffer();
        // The roles are crossed: components[1] goes in as fusion's parent and components[0] as its
        // child. The resulting child fields therefore index the attached numbering and the parent
        // fields index components[0]'s numbering.
        Fusion f = fusion(components[1], components[0]);
        parent = f.bestParentNumbering(components[0].bestNumberings());

        //components[0]=parent, components[1]=child
        child = f.bestAttachedNumbering(components[1]);

        //component[1]=child
        components[1].namePrefix(null, child, true, true, true, sb);
        // Output order is attached prefixes, attached fusion prefix, bracket descriptor, parent
        // prefixes, then the parent name.
        attachedComponentName(components[1], child, sb);
        f.print(child, parent, sb);
        components[0].namePrefix(null, parent, true, true, true, sb);
        sb.append(components[0].nameDescriptor(null, parent, false, initialPart, true));
        return sb.toString();
    }

    int[][][] recognize() {
        int[][] bestRecognition = rs.linearFusedNumberings(ringOrder,
                originalMolecule.getAtomCount());

        for (int k = bestRecognition.length; --k >= 0;) {
            Util.waitForDisplay();
        }
        // Each numbering is wrapped as {null, numbering}, the two-slot shape whose index 1 the
        // Fusion methods read.
        int[][][] recognition = new int[bestRecognition.length][][];
        for (int i = recognition.length; --i >= 0;) {
            recognition[i] = new int[][] { null, bestRecognition[i] };
        }
        return recognition;
    }

    /**
     * Turns the attached component's name into its fusion prefix. Known names come from a fixed
     * table, and cycloalkanes lose their final "ne" ("cyclohexane" becomes "cyclohexa"). Any other
     * name gets "o" through Util.appendRemovingVowel.
     */
    void attachedComponentName(SimplePart comp, int[] fusionNumbering,
                               StringBuffer sb) {
        String name = comp.nameDescriptor(null, fusionNumbering, false, false);
        if (name.equals("anthracene")) {
            sb.append("anthra");
        } else if (name.equals("benzene")) {
            sb.append("benzo");
        } else if (name.equals("furan")) {
            sb.append("furo");
        } else if (name.equals("pyridine")) {
            sb.append("pyrido");
        } else if (name.equals("thiophene")) {
            sb.append("thieno");
        } else if (name.equals("naphthalene")) {
            sb.append("naphtho");
        } else if (name.equals("phenanthrene")) {
            sb.append("phenanthro");
        } else if (name.equals("imidazole")) {
            sb.append("imidazo");
        } else if (name.equals("pyrimidine")) {
            sb.append("pyrimido");
        } else if (name.startsWith("cyclo") && name.endsWith("ane")) {
            sb.append(name.substring(0, name.length() - 2));
        } else {
            sb.append(name);
            Util.appendRemovingVowel("o", sb);
        }
    }

    boolean ignoreHeteroAtoms() {
        return true;
    }

    boolean hasRetainedName() {
        return true;
    }

    boolean hasSaturatedBase() {
        return false;
    }

    boolean noHydro() {
        return true;
    }

    /**
     * Uses the shared-atom indexes from Util.intersectionIndexes. Entries 1 and 3 become child1
     * and child2, and the atoms at entries 2 and 4 of child are converted to indexes in its
     * original molecule to become parent1 and parent2.
     */
    Fusion fusion(SimplePart parent, SimplePart child) {
        Fusion f = new Fusion();

        int[] indexes = Util.intersectionIndexes(parent.atomIndexMap,
                child.atomIndexMap, 2);

        f.child1 = indexes[1];
        f.child2 = indexes[3];

        MolAtom parentAtom = child.getAtom(indexes[2]);
        MolAtom parentAtom2 = child.getAtom(indexes[4]);

        f.parent1 = child.originalMolecule.indexOf(parentAtom);
        f.parent2 = child.originalMolecule.indexOf(parentAtom2);

        return f;
    }

    /**
     * Holds the positions of the two fusion atoms in the attached and parent numberings.
     * symmetrical marks that another parent numbering ties on the lowest fusion locant.
     */
    private static class Fusion {

        int child1, child2, parent1, parent2;
        boolean symmetrical;

        /**
         * Example: child locants 2 and 3 with parent letter b give "[2,3-b]". The hyphen appears
         * only when both sides are present, and a symmetrical case swaps the child fields so that
         * the lower locant is printed first.
         */
        void print(int[] child, int[] parent, StringBuffer sb) {
            if (child == null && parent == null) {
                return;
            }
            sb.append('[');
            if (child != null) {
                if (symmetrical && child[child2] < child[child1]) {
                    int tmp = child2;
                    child2 = child1;
                    child1 = tmp;
                }
                sb.append(Util.locant(child[child1]))
                        .append(',')
                        .append(Util.locant(child[child2]));
                if (parent != null) {
                    sb.append('-');
                }
            }
            if (parent != null) {
                sb.append(parentLetter(parent));
            }
            sb.append(']');
        }

        private int parentLocant(int[] parent) {
            return Math.min(parent[parent1], parent[parent2]);
        }

        /**
         * The letter is 'a' plus the lowest fusion locant minus one, raised by one for each entry
         * with a nonzero letter and a number at or below that locant. Example: locant 2 with no
         * lettered entries gives 'b'; one lettered entry numbered 1 gives 'c'.
         */
        char parentLetter(int[] parent) {
            int pl = parentLocant(parent);
            int res = 'a' + pl - 1;
            for (int i = parent.length; --i >= 0;) {
                if (Util.getLetter(parent[i]) != 0
                    && Util.getNumber(parent[i]) <= pl) {
                    res++;
                }
            }
            return (char) res;
        }

        /**
         * Keeps the numbering with the lowest child1 locant and breaks ties on child2. Only a
         * strictly smaller candidate replaces the current best.
         */
        int[] bestAttachedNumbering(SimplePart component) {
            int[][][] freeNumbering = component.bestNumberings();
            int[] best = freeNumbering[0][1];
            for (int i = freeNumbering.length; --i >= 1;) {
                int[] candidate = freeNumbering[i][1];
                if (candidate[child1] < best[child1]
                    || candidate[child1] == best[child1]
                    && candidate[child2] < best[child2]) {
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * Keeps the numbering with the lowest parent fusion locant, and sets symmetrical when
         * another candidate ties it. If that lowest locant falls on parent2, both index pairs are
         * swapped so that parent1 holds it and the child pair stays matched.
         */
        int[] bestParentNumbering(int[][][] freeNumbering) {
            int[] best = freeNumbering[0][1];
            symmetrical = false;
            for (int i = freeNumbering.length; --i >= 1;) {
                int[] candidate = freeNumbering[i][1];
                if (parentLocant(candidate) < parentLocant(best)) {
                    best = candidate;
                    symmetrical = false;
                } else if (parentLocant(candidate) == parentLocant(best)) {
                    symmetrical = true;
                }
            }
            if (best != null && parentLocant(best) == best[parent2]) {
                int tmp = parent2;
                parent2 = parent1;
                parent1 = tmp;
                tmp = child2;
                child2 = child1;
                child1 = tmp;
            }
            return best;
        }

    }

}
