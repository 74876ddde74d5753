package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The 3D engine's working copy of one molecule fragment, atoms in the source's order: the
 * connection tables, bond order codes, hybridisation, small rings, the stereo centres that the
 * build must keep, and the start geometry of the build.
 */
public class myMolecule {
  /** Atom count, including the added hydrogens. */
  public int atomCount;
  public int[] anum;
  /** Coordinates: the start geometry, later whatever the engine writes. */
  public double[][] coord;
  public int[][] ctab;
  /** bonds[i][j] = bond index, or -1. */
  public int[][] bonds;
  /** bat[0][b], bat[1][b]: the atoms of bond b. */
  public int[][] bat;
  /** Bond order codes: 2 single, 3 aromatic, 4 double, 6 triple. */
  public int[] bdesc;
  /** Hybridisation: 1 sp, 2 sp2, 3 sp3. */
  public int[] atomFlag;
  /** Rings of 3 to 8 atoms, each in ring order. */
  public int[][] SSSR;
  public StereoRequirements stereo;
  /** Atoms of the source molecule (all of them; hydrogens are added before, by hydrogenize). */
  public int sourceAtomCount;

  private final Molecule orig;

  public myMolecule(Molecule source, debugPrintout dbg) {
    orig = source.cloneMolecule();
    atomCount = orig.getAtomCount();
    sourceAtomCount = atomCount;
    int dim = sourceDim(source);
    // source coordinates, scaled to 1.5 A bonds when they are 2D
    double[][] c0 = new double[atomCount][3];
    for (int i = 0; i < atomCount; i++) {
      MolAtom at = source.getAtom(i);
      c0[i][0] = at.getX();
      c0[i][1] = at.getY();
      c0[i][2] = dim == 3 ? at.getZ() : 0;
    }
    if (dim == 2)
      scale2D(source, c0);
    anum = new int[atomCount];
    for (int i = 0; i < atomCount; i++)
      anum[i] = orig.getAtom(i).getAtno();
    int nb = orig.getBondCount();
    bat = new int[2][nb];
    bdesc = new int[nb];
    bonds = new int[atomCount][atomCount];
    for (int i = 0; i < atomCount; i++)
      Arrays.fill(bonds[i], -1);
    int[] deg = new int[atomCount];
    Molecule arom = new Molecule();
    orig.clonecopy(arom);
    arom.setDim(0); // the rings only: no stereo perception from the coordinates
    arom.aromatize(); // Kekule rings take the aromatic codes too; orig keeps the bonds it came with
    for (int b = 0; b < nb; b++) {
      MolBond bd = orig.getBond(b);
      int i = orig.indexOf(bd.getAtom1()), j = orig.indexOf(bd.getAtom2());
      bat[0][b] = i;
      bat[1][b] = j;
      bonds[i][j] = bonds[j][i] = b;
      deg[i]++;
      deg[j]++;
      switch (arom.getBond(b).getType()) {
        case 2: bdesc[b] = 4; break;
        case 3: bdesc[b] = 6; break;
        case 4: bdesc[b] = 3; break;
        default: bdesc[b] = 2;
      }
    }
    ctab = new int[atomCount][];
    for (int i = 0; i < atomCount; i++)
      ctab[i] = new int[deg[i]];
    Arrays.fill(deg, 0);
    for (int b = 0; b < nb; b++) {
      int i = bat[0][b], j = bat[1][b];
      ctab[i][deg[i]++] = j;
      ctab[j][deg[j]++] = i;
    }
    setHybridisation();
    SSSR = findRings();
    // the start geometry: 2D lifted by the wedges with a little noise, or random without coordinates
    double[] z = new double[atomCount];
    if (dim == 2)
      for (int b = 0; b < nb; b++) {
        int w = wedge(source.getBond(b));
        if (w != 0)
          z[bat[1][b]] += 0.8 * w;
      }
    if (dim == 2)
      for (int r = 0; r < SSSR.length; r++)
        if (SSSR[r].length >= 5)
          for (int k = 0; k < SSSR[r].length; k++)
            if (atomFlag[SSSR[r][k]] == 3)
              z[SSSR[r][k]] += k % 2 == 0 ? 0.25 : -0.25; // puckered, so that saturated rings start near a chair
    coord = new double[atomCount][3];
    Random rnd = new Random(17);
    for (int i = 0; i < atomCount; i++) {
      coord[i] = c0[i].clone();
      if (dim == 2)
        coord[i][2] = z[i] + 0.1 * (rnd.nextDouble() - 0.5);
      else if (dim == 0)
        for (int k = 0; k < 3; k++)
          coord[i][k] = 1.5 * Math.cbrt(atomCount) * (rnd.nextDouble() - 0.5);
    }
    boolean[] terminalH = new boolean[atomCount];
    if (dim == 2)
      for (int i = 0; i < atomCount; i++)
        terminalH[i] = anum[i] == 1 && ctab[i].length == 1;
    placeHydrogens(terminalH, rnd);
    stereo = new StereoRequirements(this, findStereoCentres(dim, source, c0));
  }

  private static int sourceDim(Molecule m) {
    int d = m.getDim();
    if (d == 2 || d == 3)
      return d;
    for (int i = 0; i < m.getAtomCount(); i++) {
      MolAtom at = m.getAtom(i);
      if (at.getX() != 0 || at.getY() != 0)
        return at.getZ() != 0 ? 3 : 2;
    }
    return 0;
  }

  /** +1 for a wedge up from the bond's first atom, -1 for down, 0 for a plain bond. */
  static int wedge(MolBond b) {
    int f = b.getFlags() & MolBond.STEREO1_MASK;
    if (f == MolBond.UP)
      return 1;
    if (f == MolBond.DOWN)
      return -1;
    return 0;
  }

  private void scale2D(Molecule m, double[][] c) {
    double sum = 0;
    int cnt = 0;
    for (int b = 0; b < m.getBondCount(); b++) {
      MolBond bd = m.getBond(b);
      int i = m.indexOf(bd.getAtom1()), j = m.indexOf(bd.getAtom2());
      double dx = c[i][0] - c[j][0], dy = c[i][1] - c[j][1];
      sum += Math.sqrt(dx * dx + dy * dy);
      cnt++;
    }
    double f = cnt == 0 || sum == 0 ? 1 : 1.5 / (sum / cnt);
    for (int i = 0; i < c.length; i++) {
      c[i][0] *= f;
      c[i][1] *= f;
    }
  }

  private void setHybridisation() {
    atomFlag = new int[atomCount];
    for (int i = 0; i < atomCount; i++) {
      int doubles = 0, triples = 0, arom = 0;
      for (int k = 0; k < ctab[i].length; k++) {
        int code = bdesc[bonds[i][ctab[i][k]]];
        if (code == 4) doubles++;
        if (code == 6) triples++;
        if (code == 3) arom++;
      }
      atomFlag[i] = triples > 0 || (doubles > 1 && ctab[i].length == 2) ? 1 : (doubles > 0 || arom > 0) ? 2 : 3;
    }
    // nitrogen next to a double or aromatic bond is planar (amides, anilines)
    for (int i = 0; i < atomCount; i++)
      if (anum[i] == 7 && atomFlag[i] == 3 && ctab[i].length <= 3)
        for (int k = 0; k < ctab[i].length; k++)
          if (atomFlag[ctab[i][k]] == 2 && anum[ctab[i][k]] != 7) {
            atomFlag[i] = 2;
            break;
          }
  }

  /** For every bond, the shortest ring through it (3 to 8 atoms), without duplicates. */
  private int[][] findRings() {
    List<int[]> rings = new ArrayList<int[]>();
    List<String> keys = new ArrayList<String>();
    for (int b = 0; b < bat[0].length; b++) {
      int s = bat[0][b], t = bat[1][b];
      int[] prev = new int[atomCount];
      Arrays.fill(prev, -2);
      prev[s] = -1;
      int[] queue = new int[atomCount];
      int qh = 0, qt = 0;
      queue[qt++] = s;
      while (qh < qt && prev[t] == -2) {
        int u = queue[qh++];
        for (int k = 0; k < ctab[u].length; k++) {
          int v = ctab[u][k];
          if (prev[v] != -2 || (u == s && v == t))
            continue;
          prev[v] = u;
          queue[qt++] = v;
        }
      }
      if (prev[t] == -2)
        continue;
      List<Integer> path = new ArrayList<Integer>();
      for (int v = t; v != -1; v = prev[v])
        path.add(v);
      if (path.size() > 8)
        continue;
      int[] ring = new int[path.size()];
      for (int i = 0; i < ring.length; i++)
        ring[i] = path.get(i);
      int[] sorted = ring.clone();
      Arrays.sort(sorted);
      String key = Arrays.toString(sorted);
      if (!keys.contains(key)) {
        keys.add(key);
        rings.add(ring);
      }
    }
    return rings.toArray(new int[0][]);
  }

  /** Puts the terminal hydrogens of a 2D start next to their atoms, away from the other neighbours. */
  private void placeHydrogens(boolean[] terminalH, Random rnd) {
    for (int p = 0; p < atomCount; p++) {
      int cnt = 0;
      for (int k = 0; k < ctab[p].length; k++)
        if (terminalH[ctab[p][k]])
          cnt++;
      if (cnt == 0 || terminalH[p])
        continue;
      double[] s = new double[3];
      for (int k = 0; k < ctab[p].length; k++) {
        int q = ctab[p][k];
        if (terminalH[q])
          continue;
        double[] d = minus(coord[q], coord[p]);
        double l = norm(d);
        if (l > 1e-6)
          for (int x = 0; x < 3; x++)
            s[x] -= d[x] / l;
      }
      if (norm(s) < 1e-3)
        s = new double[] {0, 0, 1};
      s = scale(1 / norm(s), s);
      double[] w = cross(s, Math.abs(s[2]) < 0.9 ? new double[] {0, 0, 1} : new double[] {1, 0, 0});
      w = scale(1 / norm(w), w);
      double[] w2 = cross(s, w);
      double alpha = cnt == 1 ? 0 : Math.toRadians(atomFlag[p] == 2 ? 60 : 70.5);
      int k2 = 0;
      for (int k = 0; k < ctab[p].length; k++) {
        int h = ctab[p][k];
        if (!terminalH[h])
          continue;
        double phi = 2 * Math.PI * k2++ / cnt + 0.3 * rnd.nextDouble();
        for (int x = 0; x < 3; x++)
          coord[h][x] = coord[p][x] + 1.09 * (s[x] * Math.cos(alpha) + Math.sin(alpha) * (w[x] * Math.cos(phi) + w2[x] * Math.sin(phi)));
      }
    }
  }

  /**
   * Stereo centres: sp3 atoms with four different neighbours whose arrangement the source
   * defines (3D coordinates, or wedges in 2D). Each gets its four ligands and the sign of their
   * signed volume.
   */
  private List<StereoRequirements.Requirement> findStereoCentres(int dim, Molecule source, double[][] c0) {
    List<StereoRequirements.Requirement> r = new ArrayList<StereoRequirements.Requirement>();
    if (dim == 0)
      return r;
    int[] rank = ranks();
    for (int c = 0; c < atomCount; c++) {
      if (atomFlag[c] != 3 || ctab[c].length != 4 || anum[c] == 1)
        continue;
      int[] l = ctab[c];
      boolean distinct = true;
      for (int x = 0; x < 4; x++)
        for (int y = x + 1; y < 4; y++)
          if (rank[l[x]] == rank[l[y]])
            distinct = false;
      if (!distinct && !ringStereo(c, l, rank))
        continue;
      double[][] p = new double[4][];
      boolean wedged = dim == 3;
      double zsum = 0;
      for (int x = 0; x < 4; x++) {
        p[x] = c0[l[x]].clone();
        if (dim == 2) {
          int b = bonds[c][l[x]];
          int w = wedge(source.getBond(b));
          p[x][2] = 0;
          if (w != 0 && bat[0][b] == c) {
            p[x][2] = 0.8 * w;
            zsum += p[x][2];
            wedged = true;
          }
        }
      }
      if (!wedged)
        continue;
      if (dim == 3)
        for (int x = 0; x < 4; x++)
          if (anum[l[x]] == 1) {
            // a hydrogen counts where the other three leave room for it (added ones have no real place yet)
            double[] h = c0[c].clone();
            for (int y = 0; y < 4; y++)
              if (y != x) {
                double[] d = minus(c0[l[y]], c0[c]);
                double n = norm(d);
                for (int k = 0; k < 3 && n > 1e-9; k++)
                  h[k] -= d[k] / n;
              }
            p[x] = h;
          }
      if (dim == 2)
        for (int x = 0; x < 4; x++) {
          // a hydrogen without a wedge points away from the wedges
          if (anum[l[x]] == 1 && p[x][2] == 0)
            p[x] = new double[] {c0[c][0], c0[c][1], -Math.signum(zsum)};
        }
      double vol = volume(p[0], p[1], p[2], p[3]);
      if (Math.abs(vol) < 1e-3)
        continue;
      r.add(new StereoRequirements.Requirement(c, l.clone(), Math.signum(vol)));
    }
    return r;
  }

  /** A ring atom with two ring neighbours and two different other ligands (cis/trans on a ring). */
  private boolean ringStereo(int c, int[] l, int[] rank) {
    int inRing = 0, r1 = -1, r2 = -2;
    for (int x = 0; x < 4; x++) {
      boolean ring = false;
      for (int[] ringAtoms : SSSR) {
        boolean hasC = false, hasL = false;
        for (int v : ringAtoms) {
          hasC |= v == c;
          hasL |= v == l[x];
        }
        ring |= hasC && hasL;
      }
      if (ring)
        inRing++;
      else if (r1 == -1)
        r1 = rank[l[x]];
      else
        r2 = rank[l[x]];
    }
    return inRing == 2 && r1 != r2;
  }

  /** Graph-invariant ranks from atomic numbers, refined by the neighbours' ranks. */
  int[] ranks() {
    long[] r = new long[atomCount];
    for (int i = 0; i < atomCount; i++)
      r[i] = anum[i];
    int classes = count(r);
    for (int it = 0; it < atomCount; it++) {
      long[] nr = new long[atomCount];
      for (int i = 0; i < atomCount; i++) {
        long[] nbr = new long[ctab[i].length];
        for (int k = 0; k < nbr.length; k++)
          nbr[k] = r[ctab[i][k]] * 8 + bdesc[bonds[i][ctab[i][k]]];
        Arrays.sort(nbr);
        nr[i] = (r[i] + "|" + Arrays.toString(nbr)).hashCode();
      }
      nr = dense(r, nr);
      int c2 = count(nr);
      r = nr;
      if (c2 == classes)
        break;
      classes = c2;
    }
    int[] out = new int[atomCount];
    for (int i = 0; i < atomCount; i++)
      out[i] = (int) r[i];
    return out;
  }

  /** Renumbers the pairs (old rank, new key) densely, so that no class merges. */
  private static long[] dense(long[] old, long[] key) {
    List<String> seen = new ArrayList<String>();
    long[] out = new long[old.length];
    for (int i = 0; i < old.length; i++) {
      String k = old[i] + ":" + key[i];
      int p = seen.indexOf(k);
      if (p < 0) {
        seen.add(k);
        p = seen.size() - 1;
      }
      out[i] = p;
    }
    return out;
  }

  private static int count(long[] r) {
    return (int) Arrays.stream(r).distinct().count();
  }

  static double volume(double[] p1, double[] p2, double[] p3, double[] p4) {
    double[] b = minus(p2, p1), c = minus(p3, p1), d = minus(p4, p1);
    double[] x = cross(b, c);
    return x[0] * d[0] + x[1] * d[1] + x[2] * d[2];
  }

  static double[] minus(double[] p, double[] q) {
    return new double[] {p[0] - q[0], p[1] - q[1], p[2] - q[2]};
  }

  static double norm(double[] p) {
    return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
  }

  static double[] scale(double f, double[] p) {
    return new double[] {f * p[0], f * p[1], f * p[2]};
  }

  static double[] cross(double[] p, double[] q) {
    return new double[] {p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0]};
  }

  /** The ideal length of the bond between a1 and a2 (by element, hybridisation and bond order). */
  public double getBlen(int a1, int a2) {
    int b = bonds[a1][a2];
    int code = b < 0 ? 2 : bdesc[b];
    return radius(a1, code) + radius(a2, code) - 0.01;
  }

  private double radius(int i, int code) {
    int z = anum[i];
    double r1, r2, r3, ra;
    switch (z) {
      case 1: return 0.33;
      case 5: r1 = 0.88; r2 = 0.79; r3 = 0.75; ra = 0.82; break;
      case 6: r1 = 0.77; r2 = 0.67; r3 = 0.602; ra = 0.70; break;
      case 7: r1 = 0.70; r2 = 0.62; r3 = 0.556; ra = 0.67; break;
      case 8: r1 = 0.66; r2 = 0.56; r3 = 0.56; ra = 0.68; break;
      case 9: return 0.611;
      case 14: r1 = 0.937; r2 = 0.85; r3 = 0.8; ra = 0.9; break;
      case 15: r1 = 1.04; r2 = 0.94; r3 = 0.9; ra = 0.97; break;
      case 16: r1 = 1.04; r2 = 0.94; r3 = 0.9; ra = 0.87; break;
      case 17: return 0.997;
      case 35: return 1.141;
      case 53: return 1.333;
      default: r1 = 1.2; r2 = 1.1; r3 = 1.0; ra = 1.1;
    }
    switch (code) {
      case 3: return ra;
      case 4: return r2;
      case 6: return r3;
      default: return atomFlag[i] == 1 ? r1 - 0.08 : atomFlag[i] == 2 ? r1 - 0.03 : r1;
    }
  }

  public int getBondOrder(int b) {
    return bdesc[b];
  }

  public int[] getBAtom1() {
    return bat[0];
  }

  public int[] getBAtom2() {
    return bat[1];
  }

  public int[] getAtomNumbers() {
    return anum;
  }

  public int[][] getBList() {
    return bonds;
  }

  public int[] getBOlist() {
    return bdesc;
  }

  public int[] getBondOrders() {
    int[] o = new int[bdesc.length];
    for (int b = 0; b < o.length; b++)
      o[b] = bdesc[b] / 2;
    return o;
  }

  public int[][] getCtab() {
    return ctab;
  }

  /** A copy of the source molecule; atom i there is atom i here. */
  public Molecule getOriginalMolCopy() {
    return orig.cloneMolecule();
  }

  public void placeApplet(String caption) {
    placeApplet(caption, null);
  }

  public void placeApplet(String caption, String sel) {
    place3DApplets(caption, new double[][][] {coord}, new String[] {sel});
  }

  public void place3DApplet(String caption, double[][] c) {
    place3DApplets(caption, new double[][][] {c}, null);
  }

  /** A viewer pop-up of the given coordinate sets on the debug page. */
  public void place3DApplets(String caption, double[][][] c, String[] sels) {
    Printouts.place3DApplet(caption, orig, null, c);
  }

  public void printout(debugPrintout dbg) {
    dbg.println("Atoms: " + atomCount + " (" + sourceAtomCount + " from the source)");
    dbg.printVector(anum);
    dbg.println("Bonds: " + bat[0].length);
    dbg.println("Rings: " + SSSR.length);
    dbg.println("Stereo centres: " + stereo.getSize());
  }
}
