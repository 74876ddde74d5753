/*
 * Fuses two built parts into starting conformers for the parent. Each part is built first if it
 * has not yet succeeded. The atoms the parts share are paired by index, and each conformer of the
 * second part is superposed onto a conformer of the first over those pairs. The parent's atoms are
 * then copied from one part or the other, and the starts go to the parent's conformer search,
 * whose state is returned.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.util.U;

import java.util.ArrayList;
import java.util.List;

/**
 * Fuses the conformers of two built parts: each pair of conformers is superposed on the atoms
 * the parts share, joined (each atom taken from a part where it is not an anchor) and then
 * optimized as the parent's conformer.
 */
public class FragFragFuser {
  private final BuildCommand b1, b2, parent;
  private final int[] parityCenters;
  private boolean partialSuccess = false;

  public FragFragFuser(BuildCommand b1, BuildCommand b2, BuildCommand parent, int[] parityCenters) {
    this.b1 = b1;
    this.b2 = b2;
    this.parent = parent;
    this.parityCenters = parityCenters;
  }

  /** True if the last build failed for some conformer pairs but not for all. */
  public boolean isPartialSuccess() {
    return partialSuccess;
  }

  public int invokeBuild(int maxnconf) {
    if (b1.getState() != BuildCommand.STATE_SUCCESS)
      b1.build(maxnconf);
    if (b2.getState() != BuildCommand.STATE_SUCCESS)
      b2.build(maxnconf);
    if (b1.getState() != BuildCommand.STATE_SUCCESS || b2.getState() != BuildCommand.STATE_SUCCESS)
      return BuildCommand.STATE_FAIL;
    int[] atoms = parent.getAtomList();
    int n = parent.getOrigMol().atomCount;
    int[] l1 = b1.getAtomList(), l2 = b2.getAtomList();
    // Used as the index of atom a in each part's atom list, negative where that part lacks the
    // atom.
    int[] inv1 = U.genInverse(l1, n), inv2 = U.genInverse(l2, n);
    int[] an1 = b1.getAnchors(), an2 = b2.getAnchors();
    // A first pass counts the shared atoms to size the pair table, and a second pass fills it.
    int shared = 0;
    for (int a : l1)
      if (inv2[a] >= 0)
        shared++;
    int[][] pairs = new int[2][shared];
    shared = 0;
    for (int a : l1)
      if (inv2[a] >= 0) {
        pairs[0][shared] = inv1[a];
        pairs[1][shared++] = inv2[a];
      }
    double[][][] c1 = b1.getCoordinates(), c2 = b2.getCoordinates();
    List<double[][]> starts = new ArrayList<double[][]>();
    // Collection stops at maxnconf starts. With 3 conformers per part and maxnconf 4, the pairs
    // used are (0,0), (0,1), (0,2) and (1,0).
    for (int i = 0; i < c1.length && starts.size() < maxnconf; i++)
      for (int j = 0; j < c2.length && starts.size() < maxnconf; j++) {
        JQuatFit fit = new JQuatFit(c1[i]);
        fit.quatfit(c2[j], pairs);
        double[][] moved = fit.getFittedCoordinates();
        double[][] c = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) {
          int a = atoms[k];
          // An atom comes from the first part when that part has it and it is not an anchor there,
          // or when the second part lacks it or also has it as an anchor. Otherwise the superposed
          // coordinates of the second part are used; the clone keeps each start apart from the
          // parts' arrays.
          boolean from1 = inv1[a] >= 0 && (!U.contains(an1, a) || inv2[a] < 0 || U.contains(an2, a));
          c[k] = (from1 ? c1[i][inv1[a]] : moved[inv2[a]]).clone();
        }
        starts.add(c);
      }
    if (CleanArgs.doVerbose())
      CleanArgs.verbose("Fusing " + starts.size() + " conformer pairs over " + shared + " shared atoms, "
                        + (parityCenters == null ? 0 : parityCenters.length) + " stereo centres");
    int s = parent.searchConformers(starts, maxnconf);
    // Records that the search succeeded even though some starts failed.
    partialSuccess = s == BuildCommand.STATE_SUCCESS && parent.failedStarts > 0;
    return s;
  }
}
