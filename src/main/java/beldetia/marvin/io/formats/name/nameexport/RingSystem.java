package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rings of an ortho-fused ring system and its peripheral numbering. Atoms are numbered
 * as in the subset the system is made of (atom i is structure atom subset[i]).
 */
class RingSystem {

    /** Atomic numbers of the atoms. */
    final int[] atno;
    /** Adjacency of the atoms (bond types, 0 for no bond). */
    final int[][] bond;
    /** The rings, each as its atoms in ring order. */
    int[][] rings;

    RingSystem(Molecule structure, int[] subset) {
        int n = subset.length;
        atno = new int[n];
        bond = new int[n][n];
        for (int i = 0; i < n; i++) {
            atno[i] = structure.getAtom(subset[i]).getAtno();
            for (int j = 0; j < n; j++) {
                MolBond b = structure.getAtom(subset[i]).getBondTo(structure.getAtom(subset[j]));
                bond[i][j] = b == null ? 0 : b.getType();
            }
        }
        rings = findRings();
    }

    private int degree(int i) {
        int d = 0;
        for (int j = 0; j < atno.length; j++) {
            d += bond[i][j] != 0 ? 1 : 0;
        }
        return d;
    }

    /**
     * Finds the rings of a monocycle or of a bicycle ortho-fused at one bond; null for other
     * systems.
     */
    private int[][] findRings() {
        int n = atno.length;
        List fusion = new ArrayList();
        for (int i = 0; i < n; i++) {
            int d = degree(i);
            if (d == 3) {
                fusion.add(Integer.valueOf(i));
            } else if (d != 2) {
                return null;
            }
        }
        if (fusion.isEmpty()) {
            int b = 0;
            while (bond[0][b] == 0) {
                b++;
            }
            return new int[][] {walk(0, b, -1)};
        }
        if (fusion.size() != 2) {
            return null;
        }
        int f1 = ((Integer) fusion.get(0)).intValue(), f2 = ((Integer) fusion.get(1)).intValue();
        if (bond[f1][f2] == 0) {
            return null;
        }
        int[][] r = new int[2][];
        int k = 0;
        for (int j = 0; j < n; j++) {
            if (bond[f1][j] != 0 && j != f2) {
                r[k++] = walk(f1, j, f2);
            }
        }
        return r;
    }

    /** The path from a through b up to stopAt, or round to a when stopAt is -1. */
    private int[] walk(int a, int b, int stopAt) {
        List path = new ArrayList();
        path.add(Integer.valueOf(a));
        int prev = a, cur = b;
        while (cur != a && cur >= 0) {
            path.add(Integer.valueOf(cur));
            if (cur == stopAt) {
                break;
            }
            int next = -1;
            for (int j = 0; j < atno.length && next < 0; j++) {
                if (bond[cur][j] != 0 && j != prev) {
                    next = j;
                }
            }
            prev = cur;
            cur = next;
        }
        int[] p = new int[path.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = ((Integer) path.get(i)).intValue();
        }
        return p;
    }

    /** Number of rings an atom belongs to. */
    int ringCount(int a) {
        int c = 0;
        for (int r = 0; r < rings.length; r++) {
            for (int i = 0; i < rings[r].length; i++) {
                c += rings[r][i] == a ? 1 : 0;
            }
        }
        return c;
    }

    /**
     * The rings in the order they follow one another in a linear fusion, or null if the system
     * is not of that kind.
     */
    int[] getLinearFusedRings() {
        if (rings == null || rings.length != 2) {
            return null;
        }
        return new int[] {0, 1};
    }

    /**
     * True if the fusion bonds of ring r2 with r1 and with r3 are opposite sides of r2.
     */
    boolean straight(int r1, int r2, int r3) {
        int[] ring = rings[r2];
        int p1 = -1, p3 = -1;
        for (int i = 0; i < ring.length; i++) {
            int a = ring[i], b = ring[(i + 1) % ring.length];
            if (contains(rings[r1], a) && contains(rings[r1], b)) {
                p1 = i;
            }
            if (contains(rings[r3], a) && contains(rings[r3], b)) {
                p3 = i;
            }
        }
        return p1 >= 0 && p3 >= 0 && 2 * Math.abs(p1 - p3) == ring.length;
    }

    private static boolean contains(int[] a, int x) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * The peripheral numberings of the fused system that the fusion rules allow: numbering
     * starts at an atom next to a fusion atom, runs round the periphery, and gives each fusion
     * atom the number before it with a letter (3a). Of these the ones kept give the lowest
     * locants to the hetero atoms (together, then O, S, Se, Te, N in turn), then to the
     * fusion atoms.
     * @param ringOrder the rings of the linear fusion
     * @param n the number of atoms
     */
    int[][] linearFusedNumberings(int[] ringOrder, int n) {
        int[] cycle = periphery();
        int len = cycle.length;
        List best = new ArrayList();
        int[] bestKey = null;
        for (int s = 0; s < len; s++) {
            for (int dir = -1; dir <= 1; dir += 2) {
                int prev = cycle[(s - dir + len) % len];
                if (ringCount(cycle[s]) > 1 || ringCount(prev) < 2) {
                    continue;
                }
                int[] num = new int[n];
                int number = 0, letter = 0;
                for (int k = 0; k < len; k++) {
                    int a = cycle[((s + dir * k) % len + len) % len];
                    if (ringCount(a) > 1) {
                        num[a] = number + 1000 * ++letter;
                    } else {
                        num[a] = ++number;
                        letter = 0;
                    }
                }
                int[] key = numberingKey(num);
                int c = bestKey == null ? -1 : compare(key, bestKey);
                if (c < 0) {
                    best.clear();
                    bestKey = key;
                }
                if (c <= 0) {
                    best.add(num);
                }
            }
        }
        return (int[][]) best.toArray(new int[best.size()][]);
    }

    private static final int[] HETERO_ORDER = {8, 16, 34, 52, 7};

    private int[] numberingKey(int[] num) {
        List key = new ArrayList();
        addLocants(num, 0, key);
        for (int i = 0; i < HETERO_ORDER.length; i++) {
            addLocants(num, HETERO_ORDER[i], key);
        }
        addLocants(num, -1, key);
        int[] k = new int[key.size()];
        for (int i = 0; i < k.length; i++) {
            k[i] = ((Integer) key.get(i)).intValue();
        }
        return k;
    }

    /** Adds the sorted locants of the hetero atoms (0), of one element, or of the fusion atoms (-1). */
    private void addLocants(int[] num, int element, List key) {
        List l = new ArrayList();
        for (int a = 0; a < atno.length; a++) {
            boolean take = element == 0 ? atno[a] != 6 : element < 0 ? ringCount(a) > 1
                                        : atno[a] == element;
            if (take) {
                l.add(Integer.valueOf(Util.order(num[a])));
            }
        }
        java.util.Collections.sort(l);
        key.addAll(l);
    }

    static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** The atoms round the periphery (bonds in one ring only), in order. */
    private int[] periphery() {
        int n = atno.length;
        int[] cycle = new int[n];
        boolean[] seen = new boolean[n];
        int cur = 0, len = 0;
        while (cur >= 0 && !seen[cur]) {
            seen[cur] = true;
            cycle[len++] = cur;
            int next = -1;
            for (int j = 0; j < n && next < 0; j++) {
                if (bond[cur][j] != 0 && !seen[j] && !(ringCount(cur) > 1 && ringCount(j) > 1)) {
                    next = j;
                }
            }
            cur = next;
        }
        int[] c = new int[len];
        System.arraycopy(cycle, 0, c, 0, len);
        return c;
    }
}
