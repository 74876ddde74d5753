package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Perception of the electronic structure that the tautomer scoring reads: rings and aromatic
 * rings, delocalizable atoms, hyperconjugating atoms, atom polarities and functional groups.
 * Everything is computed from the molecule's graph by {@link #calcCharges()}.
 * <p>Heavy atoms come first (indexes below the heavy atom count); hydrogens, explicit ones
 * and one index per implicit hydrogen, follow them in the neighbour table {@link #cHtab}.
 */
public class Charge {

    static final int KNOWN = 1;
    static final int UNKNOWN = -1;

    /** The molecule (as given, not aromatized). */
    Molecule mol;
    MolAtom[] atomArray;
    /** Number of heavy atoms. */
    int heavyCount;
    /** Neighbours of each heavy atom; hydrogens have indexes at or above heavyCount. */
    int[][] cHtab;
    /** Bond index between two heavy atoms (-1 for none). */
    int[][] bHtab;
    boolean[] isInRing;
    boolean[] isArom;
    /** Aromatic rings and non-aromatic rings, as atom index lists. */
    int[][] aAtoms;
    int[][] nonAring;
    /** KNOWN for atoms of a conjugated (pi) system, including hyperconjugating CH atoms. */
    int[] delocAble;
    /** KNOWN for sp3 atoms that are conjugated only by hyperconjugation. */
    int[] hconj;
    /** The atoms of the last delocalization island ({@link #getDelocalizationIsland}). */
    int[] sAtoms;
    private int sphereSize;
    /** Functional groups. */
    Groups pg;
    /** Set when the molecule cannot be processed (query atoms, valence errors, no molecule). */
    boolean criticalError;
    private boolean canTaur;

    /**
     * Functional group codes, on the characteristic atom of each group; -1 where none.
     * <p><code>carboxy</code>: 1 ring carbonyl carbon, 2 ketone or aldehyde carbon,
     * 100 carboxylic acid or ester carbon, 200 amide carbon, 300 imine carbon, 400 nitrile
     * carbon, 500 thiocarbonyl carbon, 800 urea carbon, 1000 nitro nitrogen, 1300 sulfonyl
     * sulfur, 1500 N-oxide nitrogen, 1600 oxime nitrogen.
     * <p><code>groupProperty</code>: 409, 410, 411 amide (or thioamide) with a nitrogen of one,
     * two or three heavy neighbours, 422 lactam carbonyl, 600 amidine, 700 vinylogous carbonyl
     * (the alpha carbon is doubly bonded and bears N or O), 800 guanidine, 1100 quinone-like
     * carbonyl (a carbocycle with two ring carbonyls).
     */
    static class Groups {
        int[] carboxy;
        int[] groupProperty;
    }

    /** Marks the calculation as done for the canonical tautomer (affects nothing else). */
    public void setCanTaurFlag(boolean flag) {
        canTaur = flag;
    }

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Perceives rings, aromaticity, delocalization and functional groups. */
    public void calcCharges() {
        criticalError = false;
        hconj = null;
        if (mol == null) {
            criticalError = true;
            return;
        }
        int n = mol.getAtomCount();
        heavyCount = n - mol.getExplicitHcount();
        atomArray = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atomArray[i] = mol.getAtom(i);
            if (i < heavyCount && (atomArray[i].getAtno() == 1 || !atomArray[i].isElement()
                                   || atomArray[i].hasValenceError())) {
                criticalError = true;
                return;
            }
        }
        bHtab = new int[heavyCount][heavyCount];
        for (int i = 0; i < heavyCount; i++) {
            java.util.Arrays.fill(bHtab[i], -1);
        }
        for (int k = 0; k < mol.getBondCount(); k++) {
            MolBond b = mol.getBond(k);
            int i1 = mol.indexOf(b.getAtom1()), i2 = mol.indexOf(b.getAtom2());
            if (i1 < heavyCount && i2 < heavyCount) {
                bHtab[i1][i2] = bHtab[i2][i1] = k;
            }
        }
        cHtab = new int[heavyCount][];
        int virtualH = n;
        for (int i = 0; i < heavyCount; i++) {
            MolAtom a = atomArray[i];
            int h = a.getImplicitHcount();
            cHtab[i] = new int[a.getEdgeCount() + h];
            for (int j = 0; j < a.getEdgeCount(); j++) {
                cHtab[i][j] = mol.indexOf(a.getLigand(j));
            }
            for (int j = 0; j < h; j++) {
                cHtab[i][a.getEdgeCount() + j] = virtualH++;
            }
        }
        findRings();
        findDelocalization();
        pg = findGroups();
    }

    private int bondType(int a, int b) {
        int k = bHtab[a][b];
        return k < 0 ? 0 : mol.getBond(k).getType();
    }

    /** True if the atom has a multiple (or aromatic) bond to a heavy atom. */
    private boolean isPi(int a) {
        for (int j = 0; j < cHtab[a].length; j++) {
            int b = cHtab[a][j];
            if (b < heavyCount && bondType(a, b) >= 2 && bondType(a, b) <= 4) {
                return true;
            }
        }
        return false;
    }

    /** Smallest rings through each ring bond; aromaticity from an aromatized copy. */
    private void findRings() {
        isInRing = new boolean[heavyCount];
        isArom = new boolean[heavyCount];
        List rings = new ArrayList();
        for (int a = 0; a < heavyCount; a++) {
            for (int j = 0; j < cHtab[a].length; j++) {
                int b = cHtab[a][j];
                if (b < heavyCount && a < b) {
                    int[] ring = smallestRing(a, b);
                    if (ring != null && !containsRing(rings, ring)) {
                        rings.add(ring);
                    }
                }
            }
        }
        Molecule arom = mol.cloneMolecule();
        arom.aromatize(2);
        for (int a = 0; a < heavyCount; a++) {
            isArom[a] = arom.getAtom(a).hasAromaticBond();
        }
        List ar = new ArrayList(), nonAr = new ArrayList();
        for (int r = 0; r < rings.size(); r++) {
            int[] ring = (int[]) rings.get(r);
            boolean all = true;
            for (int i = 0; i < ring.length; i++) {
                isInRing[ring[i]] = true;
                all &= isArom[ring[i]];
            }
            (all ? ar : nonAr).add(ring);
        }
        aAtoms = (int[][]) ar.toArray(new int[ar.size()][]);
        nonAring = (int[][]) nonAr.toArray(new int[nonAr.size()][]);
    }

    /** The smallest ring through the bond a-b (breadth-first search without it), or null. */
    private int[] smallestRing(int a, int b) {
        int[] prev = new int[heavyCount];
        java.util.Arrays.fill(prev, -2);
        int[] queue = new int[heavyCount];
        int head = 0, tail = 0;
        queue[tail++] = a;
        prev[a] = -1;
        while (head < tail) {
            int x = queue[head++];
            for (int j = 0; j < cHtab[x].length; j++) {
                int y = cHtab[x][j];
                if (y >= heavyCount || prev[y] != -2 || x == a && y == b) {
                    continue;
                }
                prev[y] = x;
                if (y == b) {
                    List path = new ArrayList();
                    for (int z = b; z != -1; z = prev[z]) {
                        path.add(Integer.valueOf(z));
                    }
                    int[] ring = new int[path.size()];
                    for (int i = 0; i < ring.length; i++) {
                        ring[i] = ((Integer) path.get(i)).intValue();
                    }
                    return ring;
                }
                queue[tail++] = y;
            }
        }
        return null;
    }

    private static boolean containsRing(List rings, int[] ring) {
        int[] s = ring.clone();
        java.util.Arrays.sort(s);
        for (int r = 0; r < rings.size(); r++) {
            int[] t = ((int[]) rings.get(r)).clone();
            java.util.Arrays.sort(t);
            if (java.util.Arrays.equals(s, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pi atoms are delocalizable, and so are atoms with a lone pair (N, O, S, halogens,
     * anions) or an empty orbital (cations) next to one. An sp3 atom with hydrogens next to a pi
     * atom takes part by hyperconjugation only (hconj).
     */
    private void findDelocalization() {
        delocAble = new int[heavyCount];
        hconj = new int[heavyCount];
        for (int a = 0; a < heavyCount; a++) {
            delocAble[a] = UNKNOWN;
            hconj[a] = UNKNOWN;
            if (isPi(a) || isArom[a]) {
                delocAble[a] = KNOWN;
                continue;
            }
            boolean nextToPi = false;
            for (int j = 0; j < cHtab[a].length; j++) {
                int b = cHtab[a][j];
                nextToPi |= b < heavyCount && (isPi(b) || isArom[b]);
            }
            if (!nextToPi) {
                continue;
            }
            int z = atomArray[a].getAtno();
            if (z != 6 || atomArray[a].getCharge() != 0) {
                delocAble[a] = KNOWN;
            } else if (heavyDegree(a) < cHtab[a].length) {
                delocAble[a] = KNOWN;
                hconj[a] = KNOWN;
            }
        }
    }

    private Groups findGroups() {
        Groups g = new Groups();
        g.carboxy = new int[heavyCount];
        g.groupProperty = new int[heavyCount];
        java.util.Arrays.fill(g.carboxy, -1);
        java.util.Arrays.fill(g.groupProperty, -1);
        for (int a = 0; a < heavyCount; a++) {
            int z = atomArray[a].getAtno();
            int dblO = 0, dblS = 0, dblN = 0, tripN = 0, singleN = 0, singleO = 0;
            int nDegree = 0;
            boolean ringN = false;
            for (int j = 0; j < cHtab[a].length; j++) {
                int b = cHtab[a][j];
                if (b >= heavyCount) {
                    continue;
                }
                int zb = atomArray[b].getAtno(), t = bondType(a, b);
                if (t == 2 && zb == 8 || zb == 8 && atomArray[b].getCharge() == -1 && z == 7) {
                    dblO++;
                } else if (t == 2 && zb == 16) {
                    dblS++;
                } else if (t == 2 && zb == 7) {
                    dblN++;
                } else if (t == 3 && zb == 7) {
                    tripN++;
                } else if (t == 1 && zb == 7) {
                    singleN++;
                    nDegree = Math.max(nDegree, heavyDegree(b));
                    ringN |= isInRing[a] && isInRing[b];
                } else if (t == 1 && (zb == 8 || zb == 16)) {
                    singleO++;
                }
            }
            if (z == 6 && dblO == 1) {
                if (isInRing[a]) {
                    g.carboxy[a] = 1;
                    g.groupProperty[a] = ringN ? 422 : quinoid(a) ? 1100 : -1;
                } else if (singleN >= 2) {
                    g.carboxy[a] = 800;
                } else if (singleN == 1) {
                    g.carboxy[a] = 200;
                    g.groupProperty[a] = 408 + nDegree;
                } else if (singleO >= 1) {
                    g.carboxy[a] = 100;
                } else {
                    g.carboxy[a] = 2;
                    if (vinylogous(a)) {
                        g.groupProperty[a] = 700;
                    }
                }
            } else if (z == 6 && dblS == 1) {
                g.carboxy[a] = 500;
                if (singleN == 1) {
                    g.groupProperty[a] = 408 + nDegree;
                }
            } else if (z == 6 && dblN == 1) {
                g.carboxy[a] = 300;
                g.groupProperty[a] = singleN >= 2 ? 800 : singleN == 1 ? 600 : -1;
            } else if (z == 6 && tripN == 1) {
                g.carboxy[a] = 400;
            } else if (z == 7 && dblO >= 2) {
                g.carboxy[a] = 1000;
            } else if (z == 7 && atomArray[a].getCharge() == 1 && dblO == 1) {
                g.carboxy[a] = 1500;
            } else if (z == 7 && singleO == 1 && dblN + countDouble(a, 6) == 1) {
                g.carboxy[a] = 1600;
            } else if (z == 16 && dblO >= 2) {
                g.carboxy[a] = 1300;
            }
        }
        return g;
    }

    private int heavyDegree(int a) {
        int d = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            d += cHtab[a][j] < heavyCount ? 1 : 0;
        }
        return d;
    }

    private int countDouble(int a, int element) {
        int c = 0;
        for (int j = 0; j < cHtab[a].length; j++) {
            int b = cHtab[a][j];
            c += b < heavyCount && bondType(a, b) == 2 && atomArray[b].getAtno() == element ? 1 : 0;
        }
        return c;
    }

    /** True if a carbonyl carbon's alpha carbon is doubly bonded to a carbon bearing N or O. */
    private boolean vinylogous(int a) {
        for (int j = 0; j < cHtab[a].length; j++) {
            int b = cHtab[a][j];
            if (b >= heavyCount || atomArray[b].getAtno() != 6) {
                continue;
            }
            for (int k = 0; k < cHtab[b].length; k++) {
                int c = cHtab[b][k];
                if (c < heavyCount && c != a && bondType(b, c) == 2) {
                    for (int l = 0; l < cHtab[c].length; l++) {
                        int d = cHtab[c][l];
                        if (d < heavyCount && d != b && (atomArray[d].getAtno() == 7
                                                         || atomArray[d].getAtno() == 8)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** True if a ring carbonyl carbon shares an all-carbon ring with another ring carbonyl. */
    private boolean quinoid(int a) {
        int[][][] sets = {aAtoms, nonAring};
        for (int s = 0; s < 2; s++) {
            for (int r = 0; r < sets[s].length; r++) {
                int[] ring = sets[s][r];
                boolean in = false, carbo = true;
                int carbonyls = 0;
                for (int i = 0; i < ring.length; i++) {
                    in |= ring[i] == a;
                    carbo &= atomArray[ring[i]].getAtno() == 6;
                    carbonyls += countDouble(ring[i], 8);
                }
                if (in && carbo && carbonyls >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The polarity of an atom and its weight: the Pauling electronegativity above that of
     * hydrogen, raised by a negative and lowered by a positive charge; the weight is 1.
     */
    public double[] getAtomPol_CanTaur(int a) {
        double en = MolAtom.electronegOf(atomArray[a].getAtno()) / 10.0;
        double pol = en - 2.2 - 0.5 * atomArray[a].getCharge();
        return new double[] {pol, 1.0};
    }

    /** Collects the delocalizable atoms connected to a (among the first atomCount) in sAtoms. */
    public void getDelocalizationIsland(int a, int atomCount) {
        sAtoms = new int[atomCount];
        boolean[] seen = new boolean[atomCount];
        sphereSize = 0;
        if (delocAble[a] != KNOWN) {
            return;
        }
        sAtoms[sphereSize++] = a;
        seen[a] = true;
        for (int q = 0; q < sphereSize; q++) {
            int x = sAtoms[q];
            for (int j = 0; j < cHtab[x].length; j++) {
                int y = cHtab[x][j];
                if (y < atomCount && !seen[y] && delocAble[y] == KNOWN) {
                    seen[y] = true;
                    sAtoms[sphereSize++] = y;
                }
            }
        }
    }

    /** The number of atoms found by the last {@link #getDelocalizationIsland}. */
    public int getSphereSize() {
        return sphereSize;
    }

    public String getSymbol(int a) {
        return atomArray[a].getSymbol();
    }

    /** Index (in aAtoms) of the smallest aromatic ring holding the atom, or -1. */
    public int findSmallestAraRing(int a) {
        return smallest(aAtoms, a);
    }

    /** Index (in nonAring) of the smallest non-aromatic ring holding the atom, or -1. */
    public int getNonARingIndex(int a) {
        return smallest(nonAring, a);
    }

    private static int smallest(int[][] rings, int a) {
        int best = -1;
        for (int r = 0; r < rings.length; r++) {
            for (int i = 0; i < rings[r].length; i++) {
                if (rings[r][i] == a && (best < 0 || rings[r].length < rings[best].length)) {
                    best = r;
                }
            }
        }
        return best;
    }

    /**
     * Tells whether a non-aromatic ring would be aromatic but for one atom: 100 when one ring
     * atom has an exocyclic double bond instead of a ring double bond (cross conjugation),
     * 200 when one ring atom is sp3 (or a lone pair donor), 0 otherwise.
     */
    public int isSemiAromaticRing(int nar) {
        int[] ring = nonAring[nar];
        int exo = 0, sp3 = 0;
        for (int i = 0; i < ring.length; i++) {
            int a = ring[i];
            boolean inRingPi = false, exoPi = false;
            for (int j = 0; j < cHtab[a].length; j++) {
                int b = cHtab[a][j];
                if (b < heavyCount && bondType(a, b) == 2) {
                    boolean inRing = false;
                    for (int k = 0; k < ring.length; k++) {
                        inRing |= ring[k] == b;
                    }
                    inRingPi |= inRing;
                    exoPi |= !inRing;
                }
            }
            if (!inRingPi && exoPi) {
                exo++;
            } else if (!inRingPi) {
                sp3++;
            }
        }
        if (exo == 1 && sp3 <= 1) {
            return 100;
        }
        return exo == 0 && sp3 == 1 ? 200 : 0;
    }
}
