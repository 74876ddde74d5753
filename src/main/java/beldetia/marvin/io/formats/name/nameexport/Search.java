/*
 * Names one connected fragment of a molecule, or raises an "Unsupported" Error. fragment() drops
 * hydrogens, turns a lone hydrogen or charged atom into an ion part, and checks every other heavy
 * atom. It then builds a Search, whose constructor finds the ring systems before parent() runs.
 * parent() builds either the senior ring system or the best carbon chain, then attach() and
 * branch() recurse outward, building a part for each unused neighbour. The used array is shared by
 * all builders and is the only record of which atoms already belong to a part; any heavy atom
 * still unused at the end is an Error.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the parts of one fragment: it finds the rings, chooses the parent (a ring system
 * before a chain, the senior ring system, the longest chain) and hangs the rest on it as
 * substituents. Everything outside the engine's reach raises an "Unsupported" Error.
 */
class Search {

    private final Molecule mol;
    /** The heavy atoms of the fragment (structure indexes). */
    private final int[] atoms;
    /**
     * Marks the heavy atoms of this fragment, so neighbours() ignores hydrogens and atoms of other
     * fragments.
     */
    private final boolean[] inFragment;
    /**
     * Set by markUsed() and by branch() as atoms join a part; attach() and longest() skip atoms
     * already set.
     */
    private final boolean[] used;
    /**
     * True for each endpoint of a bond that lies on a cycle; longest() and isEther() use it to
     * keep chains and ethers acyclic.
     */
    private final boolean[] ringAtom;
    /** Ring systems, each as structure indexes. */
    private final List ringSystems = new ArrayList();

    /**
     * The arrays are sized by the whole molecule because every index here is a structure index,
     * not a fragment position.
     */
    private Search(Molecule mol, int[] atoms) {
        this.mol = mol;
        this.atoms = atoms;
        int n = mol.getAtomCount();
        inFragment = new boolean[n];
        used = new boolean[n];
        ringAtom = new boolean[n];
        for (int i = 0; i < atoms.length; i++) {
            inFragment[atoms[i]] = true;
        }
        // Must run here: parent() and branch() read ringSystems and ringAtom.
        findRingSystems();
    }

    /**
     * Builds the named part of a fragment (a connected set of atoms of mol).
     */
    static Part fragment(Molecule mol, int[] frag) {
        // Atomic number 1 is skipped, so explicit hydrogens never enter the skeleton search.
        List heavy = new ArrayList();
        for (int i = 0; i < frag.length; i++) {
            if (mol.getAtom(frag[i]).getAtno() != 1) {
                heavy.add(Integer.valueOf(frag[i]));
            }
        }
        // && binds tighter than ||, so this takes a lone hydrogen (no heavy atom, one atom) or a
        // lone charged heavy atom with no explicit hydrogens. For example, Na+ alone becomes an
        // ion, while a lone neutral carbon falls through and is named as a one-atom chain.
        if (heavy.isEmpty() && frag.length == 1 || heavy.size() == 1 && frag.length == 1
                && mol.getAtom(frag[0]).getCharge() != 0) {
            MolAtom a = mol.getAtom(frag[0]);
            String name = Chem.ionName(a.getAtno(), a.getCharge());
            if (name == null) {
                throw new Error("Unsupported ion " + a.getSymbol() + " " + a.getCharge());
            }
            SimplePart ion = new SimplePart(mol, new int[] {frag[0]});
            ion.kind = SimplePart.ION;
            ion.base = name.intern();
            ion.charge = a.getCharge();
            return ion;
        }
        // Every heavy atom must be neutral and radical-free, and must be C, N, O, S, Se, Te or an
        // element that Chem.haloPrefix names.
        int[] atoms = new int[heavy.size()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = ((Integer) heavy.get(i)).intValue();
            MolAtom a = mol.getAtom(atoms[i]);
            int z = a.getAtno();
            if (a.getCharge() != 0 || a.getRadical() != 0) {
                throw new Error("Unsupported charged or radical atom " + a.getSymbol());
            }
            if (z != 6 && z != 7 && z != 8 && z != 16 && z != 34 && z != 52
                    && Chem.haloPrefix(z) == null) {
                throw new Error("Unsupported element " + a.getSymbol());
            }
        }
        // Reached only for several hydrogen atoms, such as H2, because a single hydrogen was
        // already handled as an ion.
        if (atoms.length == 0) {
            throw new Error("Unsupported fragment of hydrogen atoms only");
        }
        return new Search(mol, atoms).parent();
    }

    /**
     * Returns 0 when the atoms are not bonded; otherwise returns the MolBond type, where 1 is
     * single.
     */
    private int bondType(int a, int b) {
        MolBond bond = mol.getAtom(a).getBondTo(mol.getAtom(b));
        return bond == null ? 0 : bond.getType();
    }

    /** The heavy neighbours of an atom in the fragment. */
    private int[] neighbours(int a) {
        MolAtom at = mol.getAtom(a);
        List l = new ArrayList();
        for (int i = 0; i < at.getEdgeCount(); i++) {
            int b = mol.indexOf(at.getLigand(i));
            if (b >= 0 && inFragment[b]) {
                l.add(Integer.valueOf(b));
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((Integer) l.get(i)).intValue();
        }
        return r;
    }

    /** True if a and b are still connected when their bond is left out. */
    private boolean connectedWithout(int a, int b) {
        boolean[] seen = new boolean[mol.getAtomCount()];
        List queue = new ArrayList();
        queue.add(Integer.valueOf(a));
        seen[a] = true;
        for (int q = 0; q < queue.size(); q++) {
            int x = ((Integer) queue.get(q)).intValue();
            int[] nb = neighbours(x);
            for (int i = 0; i < nb.length; i++) {
                int y = nb[i];
                // Skips the direct bond in both directions, so only a second route can reach b.
                if (seen[y] || x == a && y == b || x == b && y == a) {
                    continue;
                }
                if (y == b) {
                    return true;
                }
                seen[y] = true;
                queue.add(Integer.valueOf(y));
            }
        }
        return false;
    }

    /**
     * A bond is a ring bond when its ends stay connected without it. Ring systems are the
     * connected sets of ring bonds, so two rings joined only by a single bond, as in biphenyl,
     * become two separate systems.
     */
    private void findRingSystems() {
        int n = mol.getAtomCount();
        boolean[][] ringBond = new boolean[n][n];
        for (int i = 0; i < atoms.length; i++) {
            int[] nb = neighbours(atoms[i]);
            for (int k = 0; k < nb.length; k++) {
                // The index test visits each bond once, from its lower-numbered end.
                if (atoms[i] < nb[k] && connectedWithout(atoms[i], nb[k])) {
                    ringBond[atoms[i]][nb[k]] = ringBond[nb[k]][atoms[i]] = true;
                    ringAtom[atoms[i]] = ringAtom[nb[k]] = true;
                }
            }
        }
        boolean[] seen = new boolean[n];
        for (int i = 0; i < atoms.length; i++) {
            if (!ringAtom[atoms[i]] || seen[atoms[i]]) {
                continue;
            }
            List sys = new ArrayList();
            sys.add(Integer.valueOf(atoms[i]));
            seen[atoms[i]] = true;
            for (int q = 0; q < sys.size(); q++) {
                int x = ((Integer) sys.get(q)).intValue();
                int[] nb = neighbours(x);
                for (int k = 0; k < nb.length; k++) {
                    if (ringBond[x][nb[k]] && !seen[nb[k]]) {
                        seen[nb[k]] = true;
                        sys.add(Integer.valueOf(nb[k]));
                    }
                }
            }
            int[] s = new int[sys.size()];
            for (int k = 0; k < s.length; k++) {
                s[k] = ((Integer) sys.get(k)).intValue();
            }
            // Sorted because branch() finds an atom's system with Arrays.binarySearch.
            Arrays.sort(s);
            ringSystems.add(s);
        }
    }

    /** Chooses the parent, builds it and its substituents. */
    private Part parent() {
        SimplePart parent = null;
        if (!ringSystems.isEmpty()) {
            int[] best = null;
            for (int k = 0; k < ringSystems.size(); k++) {
                int[] sys = (int[]) ringSystems.get(k);
                // The strictly lower key wins, so among equal keys the earlier system is kept.
                if (best == null || seniority(mol, sys, ringCount(sys)) < seniority(mol, best, ringCount(best))) {
                    best = sys;
                }
            }
            parent = ringSystem(best);
        } else {
            int[] best = null;
            int bestSubst = -1;
            // Tries a longest path from every carbon; a longer path wins, and at equal length the
            // path with more branch points wins.
            for (int i = 0; i < atoms.length; i++) {
                if (mol.getAtom(atoms[i]).getAtno() != 6) {
                    continue;
                }
                int[] path = longestChain(atoms[i]);
                int subst = 0;
                for (int k = 0; k < path.length; k++) {
                    subst += neighbours(path[k]).length;
                }
                // Each path bond was counted twice in the degree sum, so subst counts the bonds
                // that leave the path. For 2-methylbutane's four-carbon path, degrees 1+3+2+1=7
                // minus 2·3 gives 1.
                subst -= 2 * (path.length - 1);
                if (best == null || path.length > best.length
                        || path.length == best.length && subst > bestSubst) {
                    best = path;
                    bestSubst = subst;
                }
            }
            // Hit when the fragment has no carbon, for example water, whose oxygen has no ring.
            if (best == null) {
                throw new Error("Unsupported structure without carbon atoms");
            }
            parent = chain(best);
        }
        // Only the parent's direct substituents get top=true, which lets an ether at that level
        // become an EtherParent.
        attach(parent, true);
        // Every heavy atom must have been taken into some part; the message gives a 1-based atom
        // number.
        for (int i = 0; i < atoms.length; i++) {
            if (!used[atoms[i]]) {
                throw new Error("Unsupported structure: atom " + (atoms[i] + 1) + " not named");
            }
        }
        return parent;
    }

    private int ringCount(int[] sys) {
        RingSystem rs = new RingSystem(mol, sys);
        // When RingSystem gives no ring list this returns 9, which makes the ring term of
        // seniority() zero, the same as a nine-ring system.
        return rs.rings == null ? 9 : rs.rings.length;
    }

    /**
     * A seniority key of a ring or ring system (lower is more senior): nitrogen, then the
     * senior hetero element, more rings, larger size, more hetero atoms.
     */
    static long seniority(Molecule mol, int[] sys, int rings) {
        boolean n = false;
        int rank = 9, hetero = 0;
        for (int i = 0; i < sys.length; i++) {
            int z = mol.getAtom(sys[i]).getAtno();
            n |= z == 7;
            if (z != 6) {
                hetero++;
                int r = z == 8 ? 1 : z == 16 ? 2 : z == 34 ? 3 : z == 52 ? 4 : z == 7 ? 5 : 8;
                rank = Math.min(rank, r);
            }
        }
        return (n ? 0 : 1) * 100000000L + rank * 10000000L + (9 - rings) * 100000L
               + (999 - sys.length) * 100L + (99 - hetero);
    }

    /** The longest path of unused acyclic carbon atoms starting at a. */
    private int[] longestChain(int a) {
        boolean[] onPath = new boolean[mol.getAtomCount()];
        List best = new ArrayList();
        longest(a, onPath, new ArrayList(), best);
        int[] p = new int[best.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = ((Integer) best.get(i)).intValue();
        }
        return p;
    }

    private void longest(int a, boolean[] onPath, List path, List best) {
        onPath[a] = true;
        path.add(Integer.valueOf(a));
        // Only a strictly longer path replaces best, so the first path found of the maximum length
        // is kept.
        if (path.size() > best.size()) {
            best.clear();
            best.addAll(path);
        }
        int[] nb = neighbours(a);
        for (int i = 0; i < nb.length; i++) {
            int b = nb[i];
            if (!onPath[b] && !used[b] && !ringAtom[b] && mol.getAtom(b).getAtno() == 6) {
                longest(b, onPath, path, best);
            }
        }
        // Backtracking undoes the step so that other branches can reuse the atom.
        path.remove(path.size() - 1);
        onPath[a] = false;
    }

    /** A saturated chain part over the given path (numbered along it). */
    private SimplePart chain(int[] path) {
        for (int k = 1; k < path.length; k++) {
            if (bondType(path[k - 1], path[k]) != 1) {
                throw new Error("Unsupported unsaturated chain");
            }
        }
        SimplePart p = new SimplePart(mol, path);
        p.kind = SimplePart.CHAIN;
        p.saturated = true;
        p.base = (Chem.stem(path.length) + "ane").intern();
        int n = path.length;
        // fwd numbers the atoms along the path and back numbers them from the far end; for n=4
        // they give 1,2,3,4 and 4,3,2,1.
        int[] fwd = new int[n], back = new int[n];
        for (int k = 0; k < n; k++) {
            fwd[k] = k + 1;
            back[k] = n - k;
        }
        // A one-atom chain has only one numbering, because both directions would be the same.
        p.numberings = n == 1 ? new int[][] {fwd} : new int[][] {fwd, back};
        // Marking the atoms before attach() keeps them from being taken again as substituents.
        markUsed(path);
        return p;
    }

    private void markUsed(int[] a) {
        for (int i = 0; i < a.length; i++) {
            used[a[i]] = true;
        }
    }

    /** The part of a ring system: a monocycle, naphthalene or a fused pair of rings. */
    private SimplePart ringSystem(int[] sys) {
        // The entries of rs.rings are local positions into sys, in ring order.
        RingSystem rs = new RingSystem(mol, sys);
        if (rs.rings == null) {
            throw new Error("Unsupported ring system of " + sys.length + " atoms");
        }
        SimplePart p;
        if (rs.rings.length == 1) {
            int[] cycle = new int[sys.length];
            for (int i = 0; i < cycle.length; i++) {
                cycle[i] = sys[rs.rings[0][i]];
            }
            p = ring(mol, cycle, sys);
            if (p == null) {
                throw new Error("Unsupported ring of " + sys.length + " atoms");
            }
        } else {
            // Naphthalene needs ten carbons, a first ring of six atoms, and both rings mancude.
            // Any other fused system goes to GeneralFusedRingSystem.
            boolean naphthalene = sys.length == 10;
            for (int i = 0; i < sys.length; i++) {
                naphthalene &= rs.atno[i] == 6;
            }
            if (naphthalene && rs.rings[0].length == 6 && mancude(mol, sub(sys, rs.rings[0]), sys)
                    && mancude(mol, sub(sys, rs.rings[1]), sys)) {
                p = new SimplePart(mol, sys);
                p.base = "naphthalene";
                p.numberings = rs.linearFusedNumberings(rs.getLinearFusedRings(), sys.length);
            } else {
                p = GeneralFusedRingSystem.create(mol, sys, rs);
                if (p == null) {
                    throw new Error("Unsupported fused ring system");
                }
            }
            p.kind = SimplePart.FUSED;
            p.retained = true;
        }
        // The whole system, not just one ring, is marked used.
        markUsed(sys);
        return p;
    }

    /**
     * Maps positions local to sys back to structure indexes.
     */
    private static int[] sub(int[] sys, int[] local) {
        int[] r = new int[local.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = sys[local[i]];
        }
        return r;
    }

    /**
     * True if the ring has the most non-cumulative double bonds: each atom has a double (or
     * aromatic) bond within the system, except one O, S, Se, Te or substituted/hydro N of a
     * five-membered ring.
     */
    private static boolean mancude(Molecule mol, int[] ring, int[] sys) {
        int pyrrolic = 0;
        for (int i = 0; i < ring.length; i++) {
            MolAtom a = mol.getAtom(ring[i]);
            boolean dbl = false, arom = false;
            for (int k = 0; k < sys.length; k++) {
                MolBond b = a.getBondTo(mol.getAtom(sys[k]));
                dbl |= b != null && b.getType() == MolBond.DOUBLE;
                arom |= b != null && b.getType() == MolBond.AROMATIC;
            }
            int z = a.getAtno();
            // This test runs before the aromatic test, so a furan oxygen with aromatic bonds still
            // counts as pyrrolic.
            if (!dbl && (z == 8 || z == 16 || z == 34 || z == 52
                         || z == 7 && (a.getLigandCount() == 3 || a.getImplicitHcount() > 0))) {
                pyrrolic++;
            } else if (!dbl && !arom) {
                return false;
            }
        }
        // Any ring size other than 5 or 6 is rejected. For example, a Kekulé pyrrole has four
        // carbons with double bonds and one NH, giving size 5 with one pyrrolic atom.
        return ring.length == 6 && pyrrolic == 0 || ring.length == 5 && pyrrolic == 1;
    }

    /**
     * Rows give the ring size, the hetero pattern (symbol then locant, in locant order, under the
     * first kept numbering) and the name. The lookup in ring() needs an exact match.
     */
    private static final String[][] RETAINED = {
        {"6", "", "benzene"}, {"6", "N1", "pyridine"}, {"6", "N1N3", "pyrimidine"},
        {"6", "N1N4", "pyrazine"}, {"6", "N1N2", "pyridazine"}, {"5", "O1", "furan"},
        {"5", "S1", "thiophene"}, {"5", "Se1", "selenophene"}, {"5", "Te1", "tellurophene"},
        {"5", "N1", "pyrrole"}, {"5", "N1N3", "imidazole"}, {"5", "N1N2", "pyrazole"},
        {"5", "O1N3", "1,3-oxazole"}, {"5", "S1N3", "1,3-thiazole"},
        {"5", "O1N2", "1,2-oxazole"}, {"5", "S1N2", "1,2-thiazole"}};

    /**
     * The part of a monocycle (a cycloalkane or a ring with a retained name), or null.
     * @param cycle the ring atoms in ring order (structure indexes)
     * @param sys the ring system the ring belongs to
     */
    static SimplePart ring(Molecule mol, int[] cycle, int[] sys) {
        int n = cycle.length;
        boolean allSingle = true, carbocycle = true;
        for (int i = 0; i < n; i++) {
            // The bond is not checked for null, so cycle must list bonded atoms in ring order.
            MolBond b = mol.getAtom(cycle[i]).getBondTo(mol.getAtom(cycle[(i + 1) % n]));
            allSingle &= b.getType() == MolBond.SINGLE;
            carbocycle &= mol.getAtom(cycle[i]).getAtno() == 6;
        }
        String base;
        boolean saturated = false;
        // Builds 2n numberings: row 2s starts at position s and runs forward, row 2s+1 runs
        // backward. For n=5, s=0 the backward row is {1,5,4,3,2}.
        int[][] all = new int[2 * n][n];
        for (int s = 0; s < n; s++) {
            for (int k = 0; k < n; k++) {
                all[2 * s][(s + k) % n] = k + 1;
                // The extra +n and % keep the index non-negative, because Java's % can return a
                // negative value.
                all[2 * s + 1][((s - k) % n + n) % n] = k + 1;
            }
        }
        int[][] nums = all;
        // Only a single all-carbon, all-single-bond ring that is its whole system is a
        // cycloalkane. A ring within a fused system must be mancude and carry a retained name.
        if (carbocycle && allSingle && sys.length == n) {
            base = ("cyclo" + Chem.stem(n) + "ane").intern();
            saturated = true;
        } else if (!mancude(mol, cycle, sys)) {
            return null;
        } else {
            // The pattern is read from the first numbering left after the hetero rule; an
            // all-carbon ring gives "", which matches benzene.
            nums = heteroNumberings(mol, cycle, all);
            StringBuffer pattern = new StringBuffer();
            for (int loc = 1; loc <= n; loc++) {
                for (int i = 0; i < n; i++) {
                    MolAtom a = mol.getAtom(cycle[i]);
                    if (nums[0][i] == loc && a.getAtno() != 6) {
                        pattern.append(a.getSymbol()).append(loc);
                    }
                }
            }
            base = null;
            for (int r = 0; r < RETAINED.length && base == null; r++) {
                if (RETAINED[r][0].equals(String.valueOf(n)) && RETAINED[r][1].equals(pattern.toString())) {
                    base = RETAINED[r][2];
                }
            }
            if (base == null) {
                return null;
            }
        }
        SimplePart p = new SimplePart(mol, cycle);
        p.kind = SimplePart.RING;
        p.base = base;
        p.saturated = saturated;
        // Cycloalkanes keep all 2n numberings and are not retained; named hetero or benzene rings
        // keep only the numberings with the lowest hetero key.
        p.retained = !saturated;
        p.numberings = nums;
        return p;
    }

    /**
     * Keeps the numberings with the lowest hetero atom locants (together, then O, S, Se, Te,
     * N in turn), then the lowest locant for a substituted or hydro nitrogen.
     */
    private static int[][] heteroNumberings(Molecule mol, int[] cycle, int[][] all) {
        // Order code 0 takes every hetero atom, a positive code takes that element, and -1 takes a
        // nitrogen with three ligands or implicit hydrogen. The sorted locants of each class are
        // joined into one key.
        int[] order = {0, 8, 16, 34, 52, 7, -1};
        List best = new ArrayList();
        int[] bestKey = null;
        for (int i = 0; i < all.length; i++) {
            List key = new ArrayList();
            for (int o = 0; o < order.length; o++) {
                List l = new ArrayList();
                for (int k = 0; k < cycle.length; k++) {
                    MolAtom a = mol.getAtom(cycle[k]);
                    int z = a.getAtno();
                    boolean take = order[o] == 0 ? z != 6 : order[o] > 0 ? z == order[o]
                            : z == 7 && (a.getLigandCount() == 3 || a.getImplicitHcount() > 0);
                    if (take) {
                        l.add(Integer.valueOf(all[i][k]));
                    }
                }
                java.util.Collections.sort(l);
                key.addAll(l);
            }
            int[] k = new int[key.size()];
            for (int j = 0; j < k.length; j++) {
                k[j] = ((Integer) key.get(j)).intValue();
            }
            // A lower key restarts the list and an equal key joins it. For pyridine this keeps the
            // two numberings that start at N and run in either direction.
            int c = bestKey == null ? -1 : RingSystem.compare(k, bestKey);
            if (c < 0) {
                best.clear();
                bestKey = k;
            }
            if (c <= 0) {
                best.add(all[i]);
            }
        }
        return (int[][]) best.toArray(new int[best.size()][]);
    }

    /**
     * The two rings of a fused pair as parts, the base component first (seniority), or null
     * if a ring has no name.
     */
    static SimplePart[] getCyclicComponents(Molecule structure, int[] subset) {
        RingSystem rs = new RingSystem(structure, subset);
        if (rs.rings == null) {
            return null;
        }
        SimplePart[] c = new SimplePart[rs.rings.length];
        for (int r = 0; r < c.length; r++) {
            c[r] = ring(structure, sub(subset, rs.rings[r]), subset);
            if (c[r] == null) {
                return null;
            }
        }
        // Sorted by each ring's own seniority key with one ring, so the most senior ring comes
        // first.
        Arrays.sort(c, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                SimplePart p1 = (SimplePart) o1, p2 = (SimplePart) o2;
                long s1 = seniority(p1.structure, p1.atomIndexMap, 1);
                long s2 = seniority(p2.structure, p2.atomIndexMap, 1);
                return s1 < s2 ? -1 : s1 > s2 ? 1 : 0;
            }
        });
        return c;
    }

    /** Builds the substituents of a part, recursively. */
    private void attach(SimplePart part, boolean top) {
        for (int i = 0; i < part.atomIndexMap.length; i++) {
            int a = part.atomIndexMap[i];
            int[] nb = neighbours(a);
            for (int k = 0; k < nb.length; k++) {
                if (!used[nb[k]]) {
                    part.addSubstituent(branch(a, nb[k], part, top));
                }
            }
        }
    }

    /**
     * Requires a chalcogen outside any ring with exactly two heavy neighbours, both bonded by
     * single bonds. A hydroxy oxygen has only one heavy neighbour, so it is not an ether and later
     * reaches the "Unsupported group" Error.
     */
    private boolean isEther(int b) {
        MolAtom at = mol.getAtom(b);
        int z = at.getAtno();
        int[] nb = neighbours(b);
        return (z == 8 || z == 16 || z == 34 || z == 52) && !ringAtom[b] && nb.length == 2
               && bondType(b, nb[0]) == 1 && bondType(b, nb[1]) == 1;
    }

    /** The substituent that starts at atom b, bonded to atom a of the part. */
    private Part branch(int a, int b, SimplePart part, boolean top) {
        MolAtom atomA = mol.getAtom(a), atomB = mol.getAtom(b);
        int z = atomB.getAtno();
        int bt = bondType(a, b);
        // An aromatic bond that is not itself a ring bond, such as the bond joining two benzene
        // rings, is treated as single.
        if (bt == MolBond.AROMATIC && !(ringAtom[a] && ringAtom[b] && connectedWithout(a, b))) {
            bt = MolBond.SINGLE; // a bond joining two aromatic rings is single
        }
        if (Chem.haloPrefix(z) != null) {
            // A halogen must be terminal and singly bonded.
            if (neighbours(b).length != 1 || bt != 1) {
                throw new Error("Unsupported halogen bonding");
            }
            used[b] = true;
            SimplePart h = new SimplePart(mol, new int[] {b});
            h.kind = SimplePart.HALO;
            h.base = Chem.haloPrefix(z);
            h.root = atomA;
            h.radical = 0;
            h.radicalBond = 1;
            return h;
        }
        if (isEther(b)) {
            // Marked used before the recursion, so the group beyond cannot walk back through this
            // atom.
            used[b] = true;
            int[] nb = neighbours(b);
            int c = nb[0] == a ? nb[1] : nb[0];
            // An already used atom on the far side means the ether closes a ring back onto built
            // parts.
            if (used[c]) {
                throw new Error("Unsupported ring closure through " + atomB.getSymbol());
            }
            // The far side is built with no part and top=false, so any ether further along becomes
            // an EtherSubstituent.
            Part beyond = branch(b, c, null, false);
            if (top && !(beyond instanceof Ether)) {
                EtherParent ep = new EtherParent(mol, atomA, z, part, beyond, atomB);
                ep.atom = atomB;
                ep.setParent(part);
                return ep;
            }
            return new EtherSubstituent(atomA, atomB, beyond);
        }
        SimplePart p;
        if (z == 6 && !ringAtom[b]) {
            // The chain starts at b, so in its forward numbering b gets locant 1.
            p = chain(longestChain(b));
        } else if (ringAtom[b]) {
            int[] sys = null;
            for (int k = 0; k < ringSystems.size() && sys == null; k++) {
                int[] s = (int[]) ringSystems.get(k);
                if (Arrays.binarySearch(s, b) >= 0) {
                    sys = s;
                }
            }
            p = ringSystem(sys);
        } else {
            // Reached by acyclic atoms other than carbon, halogens and ethers, such as nitrogen or
            // an OH oxygen.
            throw new Error("Unsupported group at " + atomB.getSymbol() + (b + 1));
        }
        // addSubstituent() uses root to find the locant on the parent. radical is b's index in
        // this skeleton, and radicalBond keeps the possibly adjusted bond type.
        p.root = atomA;
        p.radical = p.localIndex(atomB);
        p.radicalBond = bt;
        // Builds this part's own substituents before it is returned to the caller.
        attach(p, false);
        return p;
    }
}
