package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.StereoRequirements;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * A step of the 3D build: it produces conformers (coordinates in the order of its atom list, and
 * energies) for the atoms of its build-plan node. States: 1 success, 2 failure.
 */
public abstract class BuildCommand {
  public static final int STATE_NEW = 0;
  public static final int STATE_SUCCESS = 1;
  public static final int STATE_FAIL = 2;

  protected Vector subtrees = new Vector();
  /** If no conformer passes the steric check, the best one with soft errors is kept. */
  boolean canFallFAST = false;

  private int state = STATE_NEW;
  private BuildCommand parentCommand;
  boolean skipStereoChecks = false;
  double optLimit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_NORMAL];
  boolean useHBonds = false;
  double minRMSD = 0.1;
  /** Conformers closer in energy than this are compared for duplicates; below 0 all are. */
  double maxEqConfEDiff = 0.5;
  double[][][] coords;
  double[] energies;
  /** Start geometries of the last conformer search that failed the checks. */
  int failedStarts = 0;
  private final List<double[][]> handedOut = new ArrayList<double[][]>();
  private int requested = 1;
  private Fragment fragment;
  final Random random = new Random(7);

  public BuildCommand() {
  }

  abstract void initProgressMonitor();

  abstract myMolecule getOrigMol();

  abstract boolean hasDirectBuildChildFailed();

  abstract BuildSequence.Build getCommand();

  abstract int invokeBuild(int maxnconf);

  public int build(int maxnconf) {
    return build(maxnconf, false, false, false);
  }

  /**
   * Builds up to maxnconf conformers.
   * @param keepPrevious keep the conformers of an earlier build and add to them
   * @param fast use the fast optimization limit
   * @param finalStep optimize the results to the final limit and drop duplicates
   */
  public int build(int maxnconf, boolean keepPrevious, boolean fast, boolean finalStep) {
    requested = Math.max(1, maxnconf);
    if (!keepPrevious) {
      coords = null;
      energies = null;
      handedOut.clear();
    }
    double keepLimit = optLimit;
    if (fast)
      optLimit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FAST];
    initProgressMonitor();
    int s = invokeBuild(requested);
    optLimit = keepLimit;
    if (s == STATE_SUCCESS && finalStep)
      s = finish(optLimit);
    setState(s);
    return s;
  }

  /** Builds again, asking for twice as many conformers as before. */
  public int buildMore() {
    return build(2 * requested, true, false, false);
  }

  double[][][] getCoordinates() {
    return coords;
  }

  /** The conformers not handed out before. */
  public double[][][] getMoreCoordinates() {
    if (coords == null)
      return null;
    List<double[][]> r = new ArrayList<double[][]>();
    for (double[][] c : coords)
      if (!wasHandedOut(c))
        r.add(c);
    handedOut.addAll(r);
    return r.toArray(new double[0][][]);
  }

  private boolean wasHandedOut(double[][] c) {
    for (double[][] h : handedOut)
      if (h == c || getFragment().isEquivalent(h, c, minRMSD))
        return true;
    return false;
  }

  public double[] getEnergies() {
    return energies;
  }

  public int[] getAtomList() {
    return getCommand().getAtoms();
  }

  public int[] getAnchors() {
    return getCommand().getAnchors();
  }

  public Fragment getFragment() {
    if (fragment == null)
      fragment = new Fragment(getOrigMol(), getAtomList(), getAnchors());
    return fragment;
  }

  public void doSkipStereoChecks() {
    skipStereoChecks = true;
  }

  public void setState(int s) {
    state = s;
  }

  public int getState() {
    return state;
  }

  public String getStateString() {
    switch (state) {
      case STATE_NEW: return "NEW";
      case STATE_SUCCESS: return "SUCCESS";
      case STATE_FAIL: return "FAIL";
      default: return "STATE" + state;
    }
  }

  public void setParentCommand(BuildCommand p) {
    parentCommand = p;
  }

  public void addSubtree(BuildCommand c) {
    subtrees.add(c);
  }

  public void setOptimizationLimitForOptAll(double limit) {
    optLimit = limit;
    for (int i = 0; i < subtrees.size(); i++)
      ((BuildCommand) subtrees.get(i)).setOptimizationLimitForOptAll(limit);
  }

  public void setUseHBonds(boolean b) {
    useHBonds = b;
    for (int i = 0; i < subtrees.size(); i++)
      ((BuildCommand) subtrees.get(i)).setUseHBonds(b);
  }

  public void setMinRMSD(double d) {
    minRMSD = d;
    for (int i = 0; i < subtrees.size(); i++)
      ((BuildCommand) subtrees.get(i)).setMinRMSD(d);
  }

  public void setMaxEqConfEDiff(double d) {
    maxEqConfEDiff = d;
    for (int i = 0; i < subtrees.size(); i++)
      ((BuildCommand) subtrees.get(i)).setMaxEqConfEDiff(d);
  }

  /** True if this failed direct fragment build, or a direct build below it, failed. */
  public boolean hasDirectFragmentBuildChildFailed_0() {
    if (this instanceof FuseBuilder.DirectFragmentBuildCommand)
      return getState() == STATE_FAIL;
    return hasDirectBuildChildFailed();
  }

  /** Optimizes the conformers to a very tight limit and drops the duplicates. */
  public int doHyperfine() {
    return finish(1e-4);
  }

  private int finish(double limit) {
    if (coords == null || coords.length == 0)
      return STATE_FAIL;
    Fragment f = getFragment();
    for (int k = 0; k < coords.length; k++)
      f.optimizeDreiding(coords[k], limit);
    energies = f.calcDreiding(coords);
    dedupe(requested);
    return coords.length > 0 ? STATE_SUCCESS : STATE_FAIL;
  }

  /** The stereo requirements of the original molecule that lie in this step's atoms, in its numbering. */
  StereoRequirements.Requirement[] localStereo(int[] inv) {
    myMolecule m = getOrigMol();
    if (skipStereoChecks || m.stereo == null)
      return new StereoRequirements.Requirement[0];
    List<StereoRequirements.Requirement> r = new ArrayList<StereoRequirements.Requirement>();
    int[] anchors = getAnchors();
    for (int s = 0; s < m.stereo.getSize(); s++) {
      StereoRequirements.Requirement q = m.stereo.getRequirement(s);
      if (inv[q.getCentre()] < 0 || U.contains(anchors, q.getCentre()))
        continue;
      boolean in = true;
      for (int l : q.getLigands())
        in &= inv[l] >= 0;
      if (in)
        r.add(q);
    }
    return r.toArray(new StereoRequirements.Requirement[0]);
  }

  /**
   * The conformer search of a step: optimizes each start geometry (after putting its stereo
   * centres right), then makes more conformers from the ones found by turning rotatable bonds and
   * by short molecular dynamics runs, keeps those that pass the steric and stereo checks, and
   * drops duplicates.
   * @return the state
   */
  int searchConformers(List<double[][]> starts, int maxnconf) {
    Fragment f = getFragment();
    f.setUseHBondsInDreiding(useHBonds);
    debugPrintout dbg = CleanArgs.getDebug();
    int[] atoms = getAtomList();
    int[] inv = U.genInverse(atoms, getOrigMol().atomCount);
    StereoRequirements.Requirement[] st = localStereo(inv);
    myMolecule fm = f.getFragMol();
    List<double[][]> found = new ArrayList<double[][]>();
    double[][] fallback = null;
    failedStarts = 0;
    for (double[][] start : starts) {
      double[][] c = U.clone(start);
      int flags = relax(f, c, st, inv, fm);
      if (flags == 0)
        found.add(c);
      else
        failedStarts++;
      if (flags > 0 && (flags & Fragment.STERIC_FLAG_HARDERROR) == 0 && fallback == null)
        fallback = c;
    }
    if (found.isEmpty() && fallback != null && canFallFAST)
      found.add(fallback);
    if (found.isEmpty()) {
      coords = new double[0][][];
      energies = new double[0];
      return STATE_FAIL;
    }
    if (maxnconf > 1) {
      int[][] rot = rotatableBonds(fm);
      int attempts = Math.min(10 * maxnconf, 150);
      for (int t = 0; t < attempts; t++) {
        double[][] c = U.clone(found.get(random.nextInt(found.size())));
        if (rot.length == 0 || t % 4 == 3) {
          f.runControlledMD(c, 300, 1000);
        } else {
          boolean turned = false;
          for (int r = 0; r < rot.length; r++)
            if (random.nextBoolean() || (!turned && r == rot.length - 1)) {
              double angle = (random.nextBoolean() ? 2 : 4) * Math.PI / 3 + (random.nextDouble() - 0.5) * 0.5;
              MolGeom.rigidRotate(c, side(fm, rot[r][0], rot[r][1]), angle, rot[r][0], rot[r][1]);
              turned = true;
            }
        }
        if (relax(f, c, st, inv, fm) == 0)
          found.add(c);
      }
    }
    if (coords != null && coords.length > 0)
      found.addAll(0, Arrays.asList(coords));
    coords = found.toArray(new double[0][][]);
    energies = f.calcDreiding(coords);
    dedupe(maxnconf);
    if (dbg != null)
      dbg.println("Conformers: " + coords.length + ", energies " + Arrays.toString(energies));
    return coords.length > 0 ? STATE_SUCCESS : STATE_FAIL;
  }

  /**
   * Optimizes c with its stereo centres put right; the steric flags, or -1 if a stereo centre
   * cannot be kept.
   */
  private int relax(Fragment f, double[][] c, StereoRequirements.Requirement[] st, int[] inv, myMolecule fm) {
    for (int round = 0; round < 3; round++) {
      boolean fixed = false;
      for (StereoRequirements.Requirement q : st)
        if (!kept(q, c, inv)) {
          flip(q, c, inv, fm);
          fixed = true;
        }
      if (round > 0 && !fixed)
        break;
      f.optimizeDreiding(c, optLimit);
    }
    for (StereoRequirements.Requirement q : st)
      if (!kept(q, c, inv))
        return -1;
    return f.checkSteric(c, null, optLimit, true, CleanArgs.getDebug(), null);
  }

  private static boolean kept(StereoRequirements.Requirement q, double[][] c, int[] inv) {
    int[] l = q.getLigands();
    double[][] p = new double[4][];
    for (int i = 0; i < 4; i++)
      p[i] = c[inv[l[i]]];
    double[] b = minus(p[1], p[0]), cc = minus(p[2], p[0]), d = minus(p[3], p[0]);
    double vol = (b[1] * cc[2] - b[2] * cc[1]) * d[0] + (b[2] * cc[0] - b[0] * cc[2]) * d[1] + (b[0] * cc[1] - b[1] * cc[0]) * d[2];
    return Math.signum(vol) == q.getSign();
  }

  /**
   * Inverts a centre: the centre and its smallest acyclic branch are mirrored through the plane
   * of the other three ligands.
   */
  private static void flip(StereoRequirements.Requirement q, double[][] c, int[] inv, myMolecule fm) {
    int centre = inv[q.getCentre()];
    int[] l = q.getLigands();
    int best = -1;
    int[] bestSide = null;
    for (int i = 0; i < 4; i++) {
      int[] s = side(fm, centre, inv[l[i]]);
      if (s == null)
        continue;
      if (bestSide == null || s.length < bestSide.length) {
        best = i;
        bestSide = s;
      }
    }
    if (bestSide == null)
      return;
    double[][] p = new double[3][];
    int n = 0;
    for (int i = 0; i < 4; i++)
      if (i != best)
        p[n++] = c[inv[l[i]]];
    double[] nrm = cross(minus(p[1], p[0]), minus(p[2], p[0]));
    double len = Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
    if (len < 1e-9)
      return;
    for (int k = 0; k < 3; k++)
      nrm[k] /= len;
    int[] moved = Arrays.copyOf(bestSide, bestSide.length + 1);
    moved[bestSide.length] = centre;
    for (int a : moved) {
      double d = (c[a][0] - p[0][0]) * nrm[0] + (c[a][1] - p[0][1]) * nrm[1] + (c[a][2] - p[0][2]) * nrm[2];
      for (int k = 0; k < 3; k++)
        c[a][k] -= 2 * d * nrm[k];
    }
  }

  /** The atoms reached from b without passing a; null if a is reached again (a ring). */
  static int[] side(myMolecule m, int a, int b) {
    boolean[] seen = new boolean[m.atomCount];
    seen[a] = seen[b] = true;
    int[] q = new int[m.atomCount];
    int h = 0, t = 0;
    q[t++] = b;
    while (h < t) {
      int u = q[h++];
      for (int v : m.ctab[u]) {
        if (v == a && u != b)
          return null;
        if (!seen[v]) {
          seen[v] = true;
          q[t++] = v;
        }
      }
    }
    return Arrays.copyOf(q, t);
  }

  /** Single bonds outside rings with a heavy atom beyond each end, as (atom, atom) with the smaller side second. */
  static int[][] rotatableBonds(myMolecule m) {
    List<int[]> r = new ArrayList<int[]>();
    for (int b = 0; b < m.bat[0].length; b++) {
      int i = m.bat[0][b], j = m.bat[1][b];
      if (m.getBondOrder(b) != 2 || !heavyBeyond(m, i, j) || !heavyBeyond(m, j, i))
        continue;
      int[] sj = side(m, i, j);
      if (sj == null)
        continue;
      int[] si = side(m, j, i);
      r.add(si.length < sj.length ? new int[] {j, i} : new int[] {i, j});
    }
    return r.toArray(new int[0][]);
  }

  private static boolean heavyBeyond(myMolecule m, int a, int from) {
    for (int v : m.ctab[a])
      if (v != from && m.anum[v] != 1)
        return true;
    return false;
  }

  /** Drops duplicate conformers, sorts by energy and keeps at most max. */
  void dedupe(int max) {
    MultiConformerImpl set = new MultiConformerImpl();
    set.setCoordinates(coords);
    set.setEnergies(energies);
    getFragment().removeDuplicates(set, null, maxEqConfEDiff, minRMSD);
    set.sortByEnergy();
    coords = set.getCoordinates() == null ? new double[0][][] : set.getCoordinates();
    energies = set.getEnergies() == null ? new double[0] : set.getEnergies();
    if (coords.length > max) {
      coords = Arrays.copyOf(coords, max);
      energies = Arrays.copyOf(energies, max);
    }
  }

  /** The original molecule's start geometry for this step's atoms. */
  double[][] startGeometry() {
    int[] atoms = getAtomList();
    double[][] c = new double[atoms.length][];
    for (int i = 0; i < atoms.length; i++)
      c[i] = getOrigMol().coord[atoms[i]].clone();
    return c;
  }

  static double[] minus(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }
}
