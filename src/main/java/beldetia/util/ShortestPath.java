package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Shortest paths between the atoms of a molecule, counted in bonds (breadth-first search from
 * every atom).
 */
public class ShortestPath {

    /** dist[i][j]: bonds on a shortest path from atom i to atom j, -1 if not connected. */
    private int[][] dist;
    /** prev[i][j]: the atom before j on a shortest path from i to j, -1 for j == i. */
    private int[][] prev;

    /**
     * Calculates the shortest paths between all pairs of atoms.
     */
    public void calculate(Molecule mol) {
        int n = mol.getAtomCount();
        int[][] nb = new int[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            nb[i] = new int[a.getEdgeCount()];
            for (int j = 0; j < nb[i].length; j++) {
                nb[i][j] = mol.indexOf(a.getLigand(j));
            }
        }
        dist = new int[n][n];
        prev = new int[n][n];
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            java.util.Arrays.fill(dist[s], -1);
            java.util.Arrays.fill(prev[s], -1);
            dist[s][s] = 0;
            int head = 0, tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int a = queue[head++];
                for (int j = 0; j < nb[a].length; j++) {
                    int b = nb[a][j];
                    if (b >= 0 && dist[s][b] < 0) {
                        dist[s][b] = dist[s][a] + 1;
                        prev[s][b] = a;
                        queue[tail++] = b;
                    }
                }
            }
        }
    }

    /**
     * Gets the number of bonds on a shortest path between two atoms, or -1 if they are not
     * connected.
     */
    public int minDist(int a1, int a2) {
        return dist[a1][a2];
    }

    /**
     * Gets a shortest path between two atoms.
     * @param path receives the atom indexes from a1 to a2; it needs room for minDist + 1 atoms
     * @return the number of atoms on the path, 0 if the atoms are not connected
     */
    public int getPath(int a1, int a2, int[] path) {
        int d = dist[a1][a2];
        if (d < 0) {
            return 0;
        }
        for (int k = d, a = a2; k >= 0; k--, a = prev[a1][a]) {
            path[k] = a;
        }
        return d + 1;
    }
}
