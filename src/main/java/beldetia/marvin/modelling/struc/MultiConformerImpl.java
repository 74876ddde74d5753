/*
 * Holds conformer coordinates [conformer][atom][xyz] and a parallel energy array. applyConfPerm
 * reorders or drops both with one permutation, and sortByEnergy derives that permutation from the
 * energies.
 */
package beldetia.marvin.modelling.struc;

import java.util.Arrays;
import java.util.Comparator;

/** Conformer coordinates with their energies, kept in step. */
public class MultiConformerImpl implements Multiconformer {
  private double[][][] coords;
  private double[] energies;

  public int getConfCount() {
    return coords == null ? 0 : coords.length;
  }

  public double[] getEnergies() {
    return energies;
  }

  public void setEnergies(double[] e) {
    energies = e;
  }

  public double[][] getCoordinates(int conf) {
    return coords[conf];
  }

  public double[][][] getCoordinates() {
    return coords;
  }

  public void setCoordinates(double[][][] c) {
    coords = c;
    // Without coordinates the energies would describe conformers that no longer exist, so they are
    // dropped too.
    if (c == null)
      energies = null;
  }

  public void applyConfPerm(int[] perm) {
    double[][][] c = new double[perm.length][][];
    // The result has perm.length conformers, so unlisted ones are dropped: perm {2, 0} on three
    // conformers keeps conformer 2, then conformer 0.
    double[] e = energies == null ? null : new double[perm.length];
    for (int i = 0; i < perm.length; i++) {
      c[i] = coords[perm[i]];
      if (e != null)
        e[i] = energies[perm[i]];
    }
    coords = c;
    energies = e;
  }

  /** Lowest energy first; the order of equal energies is kept. */
  public void sortByEnergy() {
    if (energies == null || coords == null)
      return;
    // Boxed indices are needed because the comparator sort works only on objects.
    Integer[] idx = new Integer[coords.length];
    for (int i = 0; i < idx.length; i++)
      idx[i] = i;
    Arrays.sort(idx, Comparator.comparingDouble(i -> energies[i]));
    int[] perm = new int[idx.length];
    for (int i = 0; i < perm.length; i++)
      perm[i] = idx[i];
    applyConfPerm(perm);
  }
}
