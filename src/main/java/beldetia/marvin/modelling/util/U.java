package beldetia.marvin.modelling.util;

import java.util.BitSet;
import java.util.Objects;

/** Index list and array helpers of the modelling code. */
public class U {
  /** inv[list[i]] = i, every other entry of the n-long result is -1. */
  public static int[] genInverse(int[] list, int n) {
    int[] inv = new int[n];
    java.util.Arrays.fill(inv, -1);
    if (list != null)
      for (int i = 0; i < list.length; i++)
        inv[list[i]] = i;
    return inv;
  }

  /** The positions in covered of the atoms of subset; subset itself when covered is null. */
  public static int[] genInverse(int[] covered, int[] subset) {
    if (subset == null || covered == null)
      return subset;
    int max = 0;
    for (int i = 0; i < covered.length; i++)
      max = Math.max(max, covered[i] + 1);
    for (int i = 0; i < subset.length; i++)
      max = Math.max(max, subset[i] + 1);
    int[] inv = genInverse(covered, max);
    int n = 0;
    for (int i = 0; i < subset.length; i++)
      if (inv[subset[i]] != -1)
        n++;
    int[] r = new int[n];
    n = 0;
    for (int i = 0; i < subset.length; i++)
      if (inv[subset[i]] != -1)
        r[n++] = inv[subset[i]];
    return r;
  }

  /** Comma-separated 0-based indices, as Printouts splits them; null for null. */
  public static String sel(int[] atoms) {
    if (atoms == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < atoms.length; i++) {
      if (i > 0)
        sb.append(',');
      sb.append(atoms[i]);
    }
    return sb.toString();
  }

  public static BitSet createSets(int[] list, int n) {
    BitSet b = new BitSet(n);
    if (list != null)
      for (int i = 0; i < list.length; i++)
        b.set(list[i]);
    return b;
  }

  /** Deep equality of two arrays of any shape. */
  public static boolean equals(Object a, Object b) {
    return Objects.deepEquals(a, b);
  }

  public static int[] collectSets(BitSet b) {
    return b.stream().toArray();
  }

  public static boolean contains(int[] list, int v) {
    for (int i = 0; i < list.length; i++)
      if (list[i] == v)
        return true;
    return false;
  }

  /** Deep copy of a coordinate array. */
  public static double[][] clone(double[][] c) {
    double[][] r = new double[c.length][];
    for (int i = 0; i < c.length; i++)
      r[i] = c[i].clone();
    return r;
  }

  public static double[][][] clone(double[][][] c) {
    double[][][] r = new double[c.length][][];
    for (int i = 0; i < c.length; i++)
      r[i] = clone(c[i]);
    return r;
  }
}
