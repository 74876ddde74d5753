package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps the atoms of a query molecule onto a target molecule (same elements, same bond types,
 * every query bond present in the target). With exact matching the two must have the same atom
 * count; with geometry matching a mapping counts only if the query coordinates, superposed on the
 * target coordinates by a proper rotation, deviate by less than the tolerance (RMS).
 */
public class Substructure3DSearch {
  /** search() stops and reports failure beyond this many mappings. */
  public static final int MAX_RESULTS = 5000;

  private Molecule query, target;
  private double[][] qc, tc;
  private boolean ignoreGeometry = true;
  private double tolerance = 0.1;
  private boolean ignoreExact = true;
  private int[] priority;
  private int[] frozen;
  private final List<int[]> results = new ArrayList<int[]>();

  private int nq, nt;
  private int[] qAnum, tAnum;
  private int[][] qAdj, tAdj, qBond, tBond;
  private int[] order;
  private int[] map;
  private boolean[] used;
  private int limit;

  public void setQuery(Molecule q) {
    query = q;
    qc = null;
  }

  public void setTarget(Molecule t) {
    target = t;
    tc = null;
  }

  public void setMolecules(Molecule q, Molecule t) {
    setQuery(q);
    setTarget(t);
  }

  public void setQueryCoordinates(double[][] c) {
    qc = c;
  }

  public void setTargetCoordinates(double[][] c) {
    tc = c;
  }

  public void setIgnoreGeometryMatching(boolean ignore, double tol) {
    ignoreGeometry = ignore;
    tolerance = tol;
  }

  public void setIgnoreExactMatching(boolean ignore) {
    ignoreExact = ignore;
  }

  /** These query atoms are mapped first. */
  public void setHighPriorityQueryAtoms(int[] atoms) {
    priority = atoms;
  }

  /** frozen[q] = the target atom that query atom q must map to, or -1. */
  public void setFrozenMatch(int[] f) {
    frozen = f;
  }

  public boolean findFirst() {
    run(1);
    return !results.isEmpty();
  }

  /** Finds every mapping; false if there are more than MAX_RESULTS. */
  public boolean search() {
    return run(MAX_RESULTS + 1) <= MAX_RESULTS;
  }

  public int getResultCount() {
    return results.size();
  }

  /** The first mapping: result[q] = target atom of query atom q. */
  public int[] getResult() {
    return results.isEmpty() ? null : results.get(0);
  }

  public int[] getResult(int i) {
    return results.get(i);
  }

  private int run(int max) {
    results.clear();
    limit = max;
    nq = query.getAtomCount();
    nt = target.getAtomCount();
    if (nq > nt || (!ignoreExact && nq != nt))
      return 0;
    qAnum = new int[nq];
    tAnum = new int[nt];
    qAdj = adjacency(query, qAnum);
    tAdj = adjacency(target, tAnum);
    qBond = bondTypes(query);
    tBond = bondTypes(target);
    if (!ignoreGeometry) {
      if (qc == null)
        qc = coordinates(query);
      if (tc == null)
        tc = coordinates(target);
    }
    order = matchOrder();
    map = new int[nq];
    Arrays.fill(map, -1);
    used = new boolean[nt];
    extend(0);
    return results.size();
  }

  private static int[][] adjacency(Molecule m, int[] anum) {
    int n = m.getAtomCount();
    List<List<Integer>> l = new ArrayList<List<Integer>>();
    for (int i = 0; i < n; i++) {
      anum[i] = m.getAtom(i).getAtno();
      l.add(new ArrayList<Integer>());
    }
    for (int b = 0; b < m.getBondCount(); b++) {
      MolBond bd = m.getBond(b);
      int i = m.indexOf(bd.getAtom1()), j = m.indexOf(bd.getAtom2());
      l.get(i).add(j);
      l.get(j).add(i);
    }
    int[][] r = new int[n][];
    for (int i = 0; i < n; i++)
      r[i] = l.get(i).stream().mapToInt(Integer::intValue).toArray();
    return r;
  }

  private static int[][] bondTypes(Molecule m) {
    int n = m.getAtomCount();
    int[][] t = new int[n][n];
    for (int b = 0; b < m.getBondCount(); b++) {
      MolBond bd = m.getBond(b);
      int i = m.indexOf(bd.getAtom1()), j = m.indexOf(bd.getAtom2());
      t[i][j] = t[j][i] = bd.getType();
    }
    return t;
  }

  private static double[][] coordinates(Molecule m) {
    double[][] c = new double[m.getAtomCount()][];
    for (int i = 0; i < c.length; i++) {
      MolAtom at = m.getAtom(i);
      c[i] = new double[] {at.getX(), at.getY(), at.getZ()};
    }
    return c;
  }

  /** Priority atoms first, then breadth first, so that most atoms have a mapped neighbour. */
  private int[] matchOrder() {
    int[] o = new int[nq];
    boolean[] in = new boolean[nq];
    int n = 0;
    if (priority != null)
      for (int i = 0; i < priority.length; i++)
        if (!in[priority[i]]) {
          in[priority[i]] = true;
          o[n++] = priority[i];
        }
    for (int s = 0; s < nq; s++) {
      if (!in[s]) {
        in[s] = true;
        o[n++] = s;
      }
      for (int h = 0; h < n; h++)
        for (int k = 0; k < qAdj[o[h]].length; k++) {
          int v = qAdj[o[h]][k];
          if (!in[v]) {
            in[v] = true;
            o[n++] = v;
          }
        }
    }
    return o;
  }

  private void extend(int depth) {
    if (results.size() >= limit)
      return;
    if (depth == nq) {
      if (ignoreGeometry || rmsd() < tolerance)
        results.add(map.clone());
      return;
    }
    int q = order[depth];
    int[] cand = null;
    for (int k = 0; k < qAdj[q].length && cand == null; k++)
      if (map[qAdj[q][k]] >= 0)
        cand = tAdj[map[qAdj[q][k]]];
    if (frozen != null && frozen[q] >= 0)
      cand = new int[] {frozen[q]};
    for (int c = 0; c < (cand == null ? nt : cand.length); c++) {
      int t = cand == null ? c : cand[c];
      if (used[t] || tAnum[t] != qAnum[q])
        continue;
      if (!ignoreExact && tAdj[t].length != qAdj[q].length)
        continue;
      if (!fits(q, t))
        continue;
      map[q] = t;
      used[t] = true;
      extend(depth + 1);
      map[q] = -1;
      used[t] = false;
      if (results.size() >= limit)
        return;
    }
  }

  /** Bonds to the mapped atoms agree, and with geometry their distances too. */
  private boolean fits(int q, int t) {
    double dtol = Math.max(0.3, 3 * tolerance);
    for (int p = 0; p < nq; p++) {
      int u = map[p];
      if (u < 0)
        continue;
      int qb = qBond[q][p], tb = tBond[t][u];
      if (qb != 0 && qb != tb)
        return false;
      if (!ignoreExact && qb == 0 && tb != 0)
        return false;
      if (!ignoreGeometry && Math.abs(dist(qc[q], qc[p]) - dist(tc[t], tc[u])) > dtol)
        return false;
    }
    return true;
  }

  private double rmsd() {
    double[][] moved = new double[nq][];
    for (int q = 0; q < nq; q++)
      moved[q] = qc[q];
    double[][] ref = new double[nq][];
    for (int q = 0; q < nq; q++)
      ref[q] = tc[map[q]];
    return new JQuatFit(ref).quatfit(moved, null);
  }

  private static double dist(double[] a, double[] b) {
    double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }
}
