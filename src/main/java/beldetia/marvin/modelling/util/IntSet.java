package beldetia.marvin.modelling.util;

import java.util.BitSet;

/** A set of atom indices. */
public class IntSet {
  private final BitSet bits = new BitSet();

  /** The set of the given values. */
  public IntSet(int[] values) {
    if (values != null)
      for (int i = 0; i < values.length; i++)
        bits.set(values[i]);
  }

  /** An empty set. */
  public IntSet(int capacity) {
  }

  public boolean contains(int i) {
    return i >= 0 && bits.get(i);
  }

  public int size() {
    return bits.cardinality();
  }

  /** The values in increasing order. */
  public int[] toArray() {
    return bits.stream().toArray();
  }

  public IntSet union(IntSet other) {
    IntSet r = new IntSet(0);
    r.bits.or(bits);
    r.bits.or(other.bits);
    return r;
  }

  public String toString() {
    return bits.toString();
  }
}
