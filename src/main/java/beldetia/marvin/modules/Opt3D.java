/*
 * Builds a fixed list of force-field terms from a myMolecule once, then scores any set of
 * coordinates against them. The Dreiding constructor runs setup, which derives bond, angle,
 * torsion, non-bonded and chirality terms from the molecule's bond arrays, connection table, atom
 * flags and stereo requirements. energy sums all five kinds of term at x[atom][3] and, if a
 * gradient array is given, adds each term's analytic derivative to it. MMOptimization flattens the
 * coordinates into one vector of 3 times the atom count: f unpacks a trial vector, calls energy
 * and repacks the gradient without touching the molecule, while update writes an accepted vector
 * into var and mol.coord.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3D force field of the clean: a small Dreiding-like field with bond stretch, angle bend,
 * torsion and Lennard-Jones non-bonded terms (kcal/mol, Angstrom), plus a restraint that keeps the
 * required chirality of the stereo centres. Not a full Dreiding parameterisation.
 */
public class Opt3D {
  public static boolean dodebug = false;

  /** The force field set up on one myMolecule; the energy is taken at the molecule's coordinates. */
  public static class Dreiding {
    private final myMolecule mol;
    private final debugPrintout debug;
    private boolean disableHBond = true;

    int[][] bnd;          // bonds: atoms i,j
    /**
     * Reference length from getBlen and stretch constant, indexed like bnd.
     */
    double[] bndR, bndK;
    int[][] ang;          // angles: i, centre j, k
    /**
     * angCos0 holds the cosine of the ideal angle; angC is the constant of the cosine-form term,
     * or the linear-term constant where angLinear is set.
     */
    double[] angCos0, angC;
    boolean[] angLinear;
    int[][] tor;          // torsions i-j-k-l
    double[] torV;
    int[] torN;
    double[] torSign;     // +1: E = V/2 (1 - cos n phi); -1: E = V/2 (1 + cos n phi)
    int[][] nb;           // non-bonded pairs (1-4 and farther)
    /**
     * nbR is the pair's mean Lennard-Jones radius, nbD the geometric mean of the two well depths.
     */
    double[] nbR, nbD;
    int[][] chir;         // four substituents of a stereo centre
    double[] chirSign;

    public Dreiding(myMolecule m, debugPrintout dbg) {
      mol = m;
      debug = dbg;
      // setup must fill every term array before the debug line reads their lengths.
      setup();
      if (dbg != null)
        dbg.println("Dreiding terms: " + bnd.length + " bonds, " + ang.length + " angles, " + tor.length
                    + " torsions, " + nb.length + " non-bonded pairs, " + chir.length + " chirality restraints");
    }

    private void setup() {
      int n = mol.atomCount;
      // bat[0][b] and bat[1][b] are the two atoms of bond b, so the first row's length is the bond
      // count.
      int nbonds = mol.bat[0].length;
      bnd = new int[nbonds][];
      bndR = new double[nbonds];
      bndK = new double[nbonds];
      for (int b = 0; b < nbonds; b++) {
        int i = mol.bat[0][b], j = mol.bat[1][b];
        bnd[b] = new int[] {i, j};
        bndR[b] = mol.getBlen(i, j);
        bndK[b] = mol.getBondOrder(b) >= 3 ? 1400 : 700; // aromatic and multiple bonds stiffer
      }
      List<int[]> al = new ArrayList<int[]>();
      List<double[]> ap = new ArrayList<double[]>();
      // near marks bonded pairs and pairs sharing a neighbour (1-2 and 1-3); only unmarked pairs
      // get a non-bonded term.
      boolean[][] near = new boolean[n][n];
      for (int j = 0; j < n; j++) {
        int[] nbr = mol.ctab[j];
        for (int x = 0; x < nbr.length; x++) {
          near[j][nbr[x]] = true;
          for (int y = x + 1; y < nbr.length; y++) {
            near[nbr[x]][nbr[y]] = near[nbr[y]][nbr[x]] = true;
            double t0 = idealAngle(j);
            // Centres with more than four neighbours get no angle terms, though their neighbour
            // pairs are still marked near above.
            if (nbr.length > 4)
              continue;
            al.add(new int[] {nbr[x], j, nbr[y]});
            ap.add(new double[] {t0});
          }
        }
      }
      ang = al.toArray(new int[0][]);
      angCos0 = new double[ang.length];
      angC = new double[ang.length];
      angLinear = new boolean[ang.length];
      for (int t = 0; t < ang.length; t++) {
        double t0 = Math.toRadians(ap.get(t)[0]);
        angLinear[t] = ap.get(t)[0] > 179;
        angCos0[t] = Math.cos(t0);
        // Dividing by sin² of the ideal angle makes the cosine harmonic match about 50 dθ² near
        // the minimum, since d(cos) = -sin dθ; at 109.47° sin² is 0.889, so angC is about 112.5. A
        // linear centre instead gets 100 (1 + cos θ), which is zero at 180°.
        angC[t] = angLinear[t] ? 100 : 100 / (Math.sin(t0) * Math.sin(t0));
      }
      List<int[]> tl = new ArrayList<int[]>();
      List<double[]> tp = new ArrayList<double[]>();
      for (int b = 0; b < nbonds; b++) {
        int j = mol.bat[0][b], k = mol.bat[1][b];
        // idealAngle treats flag 1 as 180° and flag 2 as 120°.
        int hj = mol.atomFlag[j], hk = mol.atomFlag[k];
        // No torsions about a bond with a flag-1 end or with a terminal atom at either end.
        if (hj == 1 || hk == 1 || mol.ctab[j].length < 2 || mol.ctab[k].length < 2)
          continue;
        int code = mol.getBondOrder(b);
        double v;
        int per;
        double sign;
        // Order 4 and 3 bonds and bonds between two flag-2 atoms get n = 2 with sign +1, minima at
        // 0° and 180°; one flag-2 end gets n = 6; all others get n = 3 with sign -1, minima at 60°
        // and 180°.
        if (code == 4) {
          v = 45; per = 2; sign = 1;
        } else if (code == 3) {
          v = 25; per = 2; sign = 1;
        } else if (hj == 2 && hk == 2) {
          v = 5; per = 2; sign = 1;
        } else if (hj == 2 || hk == 2) {
          v = 1; per = 6; sign = 1;
        } else {
          v = 2; per = 3; sign = -1;
        }
        // The barrier is shared out over the i-l combinations: for two centres with four
        // neighbours each, cnt is 9 and each torsion gets 2/9 kcal/mol. Combinations with l equal
        // to i are skipped but still counted.
        int cnt = (mol.ctab[j].length - 1) * (mol.ctab[k].length - 1);
        for (int x = 0; x < mol.ctab[j].length; x++) {
          int i = mol.ctab[j][x];
          if (i == k)
            continue;
          for (int y = 0; y < mol.ctab[k].length; y++) {
            int l = mol.ctab[k][y];
            if (l == j || l == i)
              continue;
            tl.add(new int[] {i, j, k, l});
            tp.add(new double[] {v / cnt, per, sign});
          }
        }
      }
      tor = tl.toArray(new int[0][]);
      torV = new double[tor.length];
      torN = new int[tor.length];
      torSign = new double[tor.length];
      for (int t = 0; t < tor.length; t++) {
        torV[t] = tp.get(t)[0];
        torN[t] = (int) tp.get(t)[1];
        torSign[t] = tp.get(t)[2];
      }
      List<int[]> nl = new ArrayList<int[]>();
      // Every pair not marked near gets a term, 1-4 pairs included, so the list grows with the
      // square of the atom count.
      for (int i = 0; i < n; i++)
        for (int j = i + 1; j < n; j++)
          if (!near[i][j])
            nl.add(new int[] {i, j});
      nb = nl.toArray(new int[0][]);
      nbR = new double[nb.length];
      nbD = new double[nb.length];
      for (int p = 0; p < nb.length; p++) {
        double[] a = vdw(mol.anum[nb[p][0]]), c = vdw(mol.anum[nb[p][1]]);
        // For a C-H pair: R0 = (3.898 + 3.195) / 2 = 3.5465 and D0 = sqrt(0.0951 × 0.0152) ≈
        // 0.038.
        nbR[p] = (a[0] + c[0]) / 2;
        nbD[p] = Math.sqrt(a[1] * c[1]);
      }
      // Without stereo information there are no chirality restraints.
      int ns = mol.stereo == null ? 0 : mol.stereo.getSize();
      chir = new int[ns][];
      chirSign = new double[ns];
      for (int s = 0; s < ns; s++) {
        chir[s] = mol.stereo.getRequirement(s).getLigands();
        chirSign[s] = mol.stereo.getRequirement(s).getSign();
      }
    }

    /**
     * Ideal bond angle in degrees at centre j, chosen by atom flag, then by element and neighbour
     * count.
     */
    private double idealAngle(int j) {
      int h = mol.atomFlag[j];
      if (h == 1)
        return 180;
      if (h == 2)
        return 120;
      switch (mol.anum[j]) {
        case 7: return mol.ctab[j].length > 3 ? 109.47 : 106.7;
        case 8: return mol.ctab[j].length > 2 ? 109.47 : 104.5;
        case 15: return 93.3;
        case 16: return mol.ctab[j].length > 2 ? 109.47 : 92.1;
        default: return 109.47;
      }
    }

    /** Lennard-Jones radius and well depth of an element. */
    static double[] vdw(int z) {
      // Returns a new two-element array {radius, depth}; elements not listed get 4.0 and 0.2.
      switch (z) {
        case 1: return new double[] {3.195, 0.0152};
        case 5: return new double[] {4.02, 0.095};
        case 6: return new double[] {3.898, 0.0951};
        case 7: return new double[] {3.662, 0.0774};
        case 8: return new double[] {3.405, 0.0957};
        case 9: return new double[] {3.472, 0.0725};
        case 14: return new double[] {4.27, 0.31};
        case 15: return new double[] {4.15, 0.32};
        case 16: return new double[] {4.03, 0.344};
        case 17: return new double[] {3.95, 0.2835};
        case 35: return new double[] {3.95, 0.37};
        case 53: return new double[] {4.15, 0.51};
        default: return new double[] {4.0, 0.2};
      }
    }

    public Object getMol() {
      return mol;
    }

    public myMolecule getMyMol() {
      return mol;
    }

    /** Fragment calls it before a run; this field keeps no state between energies. */
    public void clearCorrupted() {
    }

    /** This field has no hydrogen-bond term; the setting is kept for the callers. */
    public void setDisableHBond(boolean b) {
      disableHBond = b;
    }

    /** The energy at the molecule's current coordinates. */
    public double getEnergy() {
      // Energy only; passing null skips all gradient work.
      return energy(mol.coord, null);
    }

    public double getDesiredBondLength(int a1, int a2) {
      return mol.getBlen(a1, a2);
    }

    /**
     * The energy at x (x[atom][3]); with grad given, the gradient is added to it.
     */
    public double energy(double[][] x, double[][] grad) {
      // Bond term 0.5 k (r - r0)²: with k = 700, r0 = 1.54 and r = 1.64 it adds 3.5. The gradient
      // on i is k dr / r times (xi - xj), opposite on j; coincident atoms add energy but no
      // gradient.
      double e = 0;
      for (int b = 0; b < bnd.length; b++) {
        int i = bnd[b][0], j = bnd[b][1];
        double dx = x[i][0] - x[j][0], dy = x[i][1] - x[j][1], dz = x[i][2] - x[j][2];
        double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double dr = r - bndR[b];
        e += 0.5 * bndK[b] * dr * dr;
        if (grad != null && r > 1e-12) {
          double f = bndK[b] * dr / r;
          grad[i][0] += f * dx; grad[i][1] += f * dy; grad[i][2] += f * dz;
          grad[j][0] -= f * dx; grad[j][1] -= f * dy; grad[j][2] -= f * dz;
        }
      }
      for (int t = 0; t < ang.length; t++)
        e += angleTerm(x, grad, t);
      for (int t = 0; t < tor.length; t++)
        e += torsionTerm(x, grad, t);
      for (int p = 0; p < nb.length; p++) {
        int i = nb[p][0], j = nb[p][1];
        double dx = x[i][0] - x[j][0], dy = x[i][1] - x[j][1], dz = x[i][2] - x[j][2];
        double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double r0 = nbR[p], d0 = nbD[p];
        // The 12-6 form D0[(R0/r)^12 - 2(R0/r)^6] has its minimum -D0 at r = R0; de is dE/dr.
        double rs = 0.7 * r0;
        double en, de;
        if (r >= rs) {
          double q2 = r0 * r0 / (r * r), q6 = q2 * q2 * q2;
          en = d0 * (q6 * q6 - 2 * q6);
          de = d0 * (-12 * q6 * q6 + 12 * q6) / r;
        } else {
          // below 0.7 R0 the repulsion goes on linearly, so that overlapping starts stay finite
          double q2 = r0 * r0 / (rs * rs), q6 = q2 * q2 * q2;
          // The extension takes both value and slope at rs, so energy and force stay continuous.
          // At rs, q6 = (1/0.49)³ ≈ 8.5, giving en ≈ 55.2 D0, about 5.3 kcal/mol for two carbons.
          de = d0 * (-12 * q6 * q6 + 12 * q6) / rs;
          en = d0 * (q6 * q6 - 2 * q6) + de * (r - rs);
        }
        e += en;
        if (grad != null && r > 1e-12) {
          // de / r times the difference vector is dE/dxi.
          double f = de / r;
          grad[i][0] += f * dx; grad[i][1] += f * dy; grad[i][2] += f * dz;
          grad[j][0] -= f * dx; grad[j][1] -= f * dy; grad[j][2] -= f * dz;
        }
      }
      for (int s = 0; s < chir.length; s++)
        e += chirality(x, grad, s);
      return e;
    }

    /** Flat-bottom restraint: zero while the signed volume has the required sign and size. */
    private double chirality(double[][] x, double[][] grad, int s) {
      int[] l = chir[s];
      double[] p1 = x[l[0]];
      double[] b = sub(x[l[1]], p1), c = sub(x[l[2]], p1), d = sub(x[l[3]], p1);
      double[] bxc = cross(b, c);
      // The triple product is six times the signed tetrahedron volume of the four ligands, so
      // chirSign decides which handedness counts as positive.
      double vol = chirSign[s] * dot(bxc, d);
      double v0 = 1.0;
      if (vol >= v0)
        return 0;
      double k = 50;
      // With k = 50, a volume of -0.5 gives 50 × 2.25 = 112.5.
      double e = k * (vol - v0) * (vol - v0);
      if (grad != null) {
        double f = 2 * k * (vol - v0) * chirSign[s];
        // The triple product's derivatives are c×d, d×b and b×c with respect to b, c and d; ligand
        // l[0] enters all three vectors with a minus sign.
        double[] gb = cross(c, d), gc = cross(d, b), gd = bxc;
        for (int q = 0; q < 3; q++) {
          grad[l[1]][q] += f * gb[q];
          grad[l[2]][q] += f * gc[q];
          grad[l[3]][q] += f * gd[q];
          grad[l[0]][q] -= f * (gb[q] + gc[q] + gd[q]);
        }
      }
      return e;
    }

    /** Harmonic in the cosine (or 1 + cos for a linear centre), analytic gradient. */
    private double angleTerm(double[][] x, double[][] grad, int t) {
      int[] at = ang[t];
      double[] u = sub(x[at[0]], x[at[1]]), v = sub(x[at[2]], x[at[1]]);
      double nu = Math.sqrt(dot(u, u)), nv = Math.sqrt(dot(v, v));
      // A zero-length arm leaves the angle undefined, so the term contributes nothing.
      if (nu < 1e-9 || nv < 1e-9)
        return 0;
      double cos = dot(u, v) / (nu * nv);
      double e, de;
      if (angLinear[t]) {
        e = angC[t] * (1 + cos);
        de = angC[t];
      } else {
        double d = cos - angCos0[t];
        e = 0.5 * angC[t] * d * d;
        de = angC[t] * d;
      }
      if (grad != null)
        for (int q = 0; q < 3; q++) {
          // d cos / du = v/(|u||v|) - cos u/|u|², and likewise for v; the centre gets minus both
          // because u and v are measured from it.
          double gu = de * (v[q] / (nu * nv) - cos * u[q] / (nu * nu));
          double gv = de * (u[q] / (nu * nv) - cos * v[q] / (nv * nv));
          grad[at[0]][q] += gu;
          grad[at[2]][q] += gv;
          grad[at[1]][q] -= gu + gv;
        }
      return e;
    }

    /** V/2 (1 - s cos n phi), with cos n phi as a Chebyshev polynomial of cos phi; analytic gradient. */
    private double torsionTerm(double[][] x, double[][] grad, int t) {
      int[] at = tor[t];
      double[] b1 = sub(x[at[1]], x[at[0]]), b2 = sub(x[at[2]], x[at[1]]), b3 = sub(x[at[3]], x[at[2]]);
      double[] m = cross(b1, b2), n = cross(b2, b3);
      double mm = dot(m, m), nn = dot(n, n);
      // Collinear atoms give no torsion plane, so the term is dropped at that geometry.
      if (mm < 1e-12 || nn < 1e-12)
        return 0;
      double inv = 1 / Math.sqrt(mm * nn);
      // Clamping keeps rounding from pushing the cosine outside [-1, 1].
      double c = Math.max(-1, Math.min(1, dot(m, n) * inv));
      // T advances to T_n(c) while U stops at U_{n-1}(c), because d T_n / dc = n U_{n-1}. For n =
      // 3 this gives T3 = 4c³ - 3c and a derivative of 3(4c² - 1).
      double tPrev = 1, tCur = c, uPrev = 1, uCur = 2 * c;
      for (int k = 1; k < torN[t]; k++) {
        double tNext = 2 * c * tCur - tPrev;
        tPrev = tCur;
        tCur = tNext;
        if (k < torN[t] - 1) {
          double uNext = 2 * c * uCur - uPrev;
          uPrev = uCur;
          uCur = uNext;
        }
      }
      double dTn = torN[t] == 1 ? 1 : torN[t] * (torN[t] == 2 ? 2 * c : uCur);
      // For n = 3 and sign -1 at φ = 60°, c = 0.5 and T3 = -1, so the energy is zero, the
      // staggered minimum.
      double e = 0.5 * torV[t] * (1 - torSign[t] * tCur);
      if (grad != null) {
        double de = -0.5 * torV[t] * torSign[t] * dTn;
        double[] a = new double[3], b = new double[3];
        for (int q = 0; q < 3; q++) {
          // a and b are dE/dm and dE/dn, the cosine's derivatives with respect to the two plane
          // normals scaled by de.
          a[q] = de * (n[q] * inv - c * m[q] / mm);
          b[q] = de * (m[q] * inv - c * n[q] / nn);
        }
        // These are dE/db1, the two parts of dE/db2 and dE/db3, from the cross-product derivatives
        // of m = b1×b2 and n = b2×b3; each atom takes the difference of its adjacent bond vectors'
        // terms.
        double[] g1 = cross(b2, a), g2a = cross(a, b1), g2b = cross(b3, b), g3 = cross(b, b2);
        for (int q = 0; q < 3; q++) {
          double g2 = g2a[q] + g2b[q];
          grad[at[0]][q] -= g1[q];
          grad[at[1]][q] += g1[q] - g2;
          grad[at[2]][q] += g2 - g3[q];
          grad[at[3]][q] += g3[q];
        }
      }
      return e;
    }

    static double[] sub(double[] a, double[] b) {
      return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double dot(double[] a, double[] b) {
      return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
      return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public int[] getAnum() {
      return mol.anum;
    }

    public int[] getBAtom1() {
      return mol.getBAtom1();
    }

    public int[] getBAtom2() {
      return mol.getBAtom2();
    }

    public int[][] getBList() {
      return mol.getBList();
    }

    public int[] getBOList() {
      return mol.getBOlist();
    }

    public int[] getBondOrders() {
      return mol.getBondOrders();
    }

    public int[][] getCTab() {
      return mol.getCtab();
    }

    /** A copy of the molecule at the current coordinates. */
    public Molecule getTopologyMol(boolean withCoordinates) {
      // Coordinates are copied only for indices present in both molecules.
      Molecule m = mol.getOriginalMolCopy();
      if (withCoordinates)
        for (int i = 0; i < mol.atomCount && i < m.getAtomCount(); i++)
          m.getAtom(i).setXYZ(mol.coord[i][0], mol.coord[i][1], mol.coord[i][2]);
      return m;
    }
  }

  /** The force field as an objective function of the flattened coordinates, for Optimization. */
  public static class MMOptimization {
    public Dreiding MM;
    public debugPrintout debug;
    /**
     * The starting point of a run, laid out as x, y and z of atom i at 3i, 3i + 1 and 3i + 2;
     * Optimization clones it at the start of GradOpt.
     */
    double[] var;
    private Pinger molUpdatePing, functEvalPing;

    public MMOptimization(Dreiding dr, debugPrintout dbg) {
      MM = dr;
      debug = dbg;
      initVar();
    }

    /** Takes the variables from the molecule's coordinates. */
    public void initVar() {
      myMolecule m = MM.getMyMol();
      var = new double[3 * m.atomCount];
      for (int i = 0; i < m.atomCount; i++)
        for (int k = 0; k < 3; k++)
          var[3 * i + k] = m.coord[i][k];
    }

    public int getDimension() {
      return var.length;
    }

    public double f(double[] x, double[] g) {
      myMolecule m = MM.getMyMol();
      double[][] c = new double[m.atomCount][3];
      for (int i = 0; i < m.atomCount; i++)
        for (int k = 0; k < 3; k++)
          c[i][k] = x[3 * i + k];
      // A fresh zeroed array is needed because energy adds to the gradient; g is then overwritten
      // rather than accumulated.
      double[][] gr = g == null ? null : new double[m.atomCount][3];
      double e = MM.energy(c, gr);
      if (g != null)
        for (int i = 0; i < m.atomCount; i++)
          for (int k = 0; k < 3; k++)
            g[3 * i + k] = gr[i][k];
      // f leaves the molecule's coordinates untouched, so trial points in a line search do not
      // move it.
      if (functEvalPing != null)
        functEvalPing.ping();
      return e;
    }

    /** Writes x back into the molecule's coordinates. */
    public void update(double[] x) {
      myMolecule m = MM.getMyMol();
      // Keeps var equal to the last accepted point, so a later run resumes from it.
      System.arraycopy(x, 0, var, 0, var.length);
      for (int i = 0; i < m.atomCount; i++)
        for (int k = 0; k < 3; k++)
          m.coord[i][k] = x[3 * i + k];
      if (molUpdatePing != null)
        molUpdatePing.ping();
    }

    public void setMolUpdatePing(Pinger p) {
      molUpdatePing = p;
    }

    public void setFunctEvalPing(Pinger p) {
      functEvalPing = p;
    }
  }
}
