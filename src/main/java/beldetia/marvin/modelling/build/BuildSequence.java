package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;

import java.util.Arrays;

/**
 * The build plan of a molecule fragment: a tree whose leaves build a set of atoms directly and
 * whose inner nodes fuse two built parts. The plan made here is the plainest one: the whole
 * fragment is one direct build; fuse, proxy and simple nodes come from callers that split a
 * structure themselves.
 */
public class BuildSequence {
  private final Build tree;

  /**
   * @param mol the fragment
   * @param addHydrogens whether the fragment's hydrogens take part (they are atoms of mol already)
   */
  public BuildSequence(myMolecule mol, boolean addHydrogens) {
    int[] all = new int[mol.atomCount];
    for (int i = 0; i < all.length; i++)
      all[i] = i;
    tree = new BuildFrag(new IntSet(all), new IntSet(0), new IntSet(all), mol);
  }

  public Build getTree() {
    return tree;
  }

  /** A node of the plan: the atoms it builds and its anchors (atoms built as hydrogens). */
  public abstract static class Build {
    final myMolecule mol;

    Build(myMolecule mol) {
      this.mol = mol;
    }

    public myMolecule getMol() {
      return mol;
    }

    /** The atoms, in increasing order. */
    public abstract int[] getAtoms();

    /** The anchor atoms: they stand for the rest of the molecule and are built as hydrogens. */
    public abstract int[] getAnchors();

    public void printout(debugPrintout dp, myMolecule m) {
      dp.println(getClass().getSimpleName() + ": atoms " + Arrays.toString(getAtoms()) + ", anchors "
                 + Arrays.toString(getAnchors()));
    }

    /** Nodes of the same kind over the same atoms and anchors are equal. */
    public boolean equals(Object o) {
      if (!(o instanceof Build) || o.getClass() != getClass())
        return false;
      Build b = (Build) o;
      return b.mol == mol && Arrays.equals(b.getAtoms(), getAtoms()) && Arrays.equals(b.getAnchors(), getAnchors());
    }

    public int hashCode() {
      return Arrays.hashCode(getAtoms());
    }
  }

  /** Builds its atoms directly. */
  public static class BuildFrag extends Build {
    private final IntSet all, fixed, ext;
    private BuildCommand other;

    /**
     * @param all the atoms
     * @param fixed the anchors
     * @param ext the atoms built as themselves (all but the anchors)
     */
    public BuildFrag(IntSet all, IntSet fixed, IntSet ext, myMolecule mol) {
      super(mol);
      this.all = all;
      this.fixed = fixed;
      this.ext = ext;
    }

    public int[] getAtoms() {
      return all.toArray();
    }

    public int[] getAnchors() {
      return fixed.toArray();
    }

    public IntSet getExtended() {
      return ext;
    }

    /** A command that already builds this node, or null. */
    public BuildCommand getOtherCommand() {
      return other;
    }
  }

  /** Fuses two built parts over their shared atoms. */
  public static class BuildFuse extends Build {
    private final Build frag1, frag2;
    private BuildFuse redirect;
    private int[] resolvedOA;
    private int[][] ghostBonds;

    public BuildFuse(Build f1, Build f2) {
      super(f1.getMol());
      frag1 = f1;
      frag2 = f2;
    }

    public Build getFrag1() {
      return frag1;
    }

    public Build getFrag2() {
      return frag2;
    }

    public int[] getAtoms() {
      return new IntSet(frag1.getAtoms()).union(new IntSet(frag2.getAtoms())).toArray();
    }

    /** Atoms that are anchors in every part holding them. */
    public int[] getAnchors() {
      int[] atoms = getAtoms();
      int[] r = new int[atoms.length];
      int n = 0;
      for (int i = 0; i < atoms.length; i++)
        if (anchorIn(frag1, atoms[i]) && anchorIn(frag2, atoms[i]))
          r[n++] = atoms[i];
      return Arrays.copyOf(r, n);
    }

    private static boolean anchorIn(Build b, int atom) {
      return !new IntSet(b.getAtoms()).contains(atom) || new IntSet(b.getAnchors()).contains(atom);
    }

    /** Anchors of both parts that overlap, as resolved by the planner; null if none. */
    public int[] getResolvedOA() {
      return resolvedOA;
    }

    /** Bonds between anchors of the two parts, as pairs; null if none. */
    public int[][] getGhostBonds() {
      return ghostBonds;
    }

    /** A fuse that replaces this one, or null. */
    public BuildFuse getRedirect() {
      return redirect;
    }
  }

  /** A node built by a command given beforehand. */
  public static class SimpleBuild extends Build {
    private final BuildCommand other;
    private final int[] atoms, anchors;

    public SimpleBuild(BuildCommand other, int[] atoms, int[] anchors, myMolecule mol) {
      super(mol);
      this.other = other;
      this.atoms = atoms;
      this.anchors = anchors;
    }

    public BuildCommand getOtherCommand() {
      return other;
    }

    public int[] getAtoms() {
      return atoms;
    }

    public int[] getAnchors() {
      return anchors;
    }
  }

  /** A node that repeats another node's build. */
  public static class ProxyBuild extends Build {
    private final Build base;

    public ProxyBuild(Build base) {
      super(base.getMol());
      this.base = base;
    }

    public Build getBase() {
      return base;
    }

    public int[] getAtoms() {
      return base.getAtoms();
    }

    public int[] getAnchors() {
      return base.getAnchors();
    }
  }
}
