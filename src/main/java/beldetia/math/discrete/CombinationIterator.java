package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
 * An iterator, iterating over the possible combinations of <b>k</b>
 * objects out of a given set of <b>n</b> objects.
 * The implementation of the iterator is the lazy
 * method, where each next result is calculated at the <code>next()</code>
 * function call, and the state of the previous is maintained
 * at all times.
 * <br>
 * The class stores only a single combination; the results are
 * returned in lexicographic order, each as a fresh copy.
 */
public class CombinationIterator {

  /**
   * The actual combination (array of <b>k</b> integers).
   */
  private int[] nextCombination;

  /**
   * The number of objects in the set.
   */
  private int the_n;

  /**
   * Creates an iterator iterating over the combinations of <b>k</b> objects
   * of a set containing <b>n</b> objects, initialized to the first combination.
   * @param n Number of objects
   * @param k Number of objects to chose from them
   */
  public CombinationIterator(int n, int k) {
    the_n=n;
    // Requires 0 <= k <= n.
    if (n<k) {
      throw new IllegalArgumentException("Cannot create combination iterator, the total number of objects ("+n+") is smaller than the objects to choose ("+k+")");
    }
    if (k<0) {
      throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k="+k+")");
    }
    if (k>0) {
      nextCombination=new int[k];
      for (int i=0;i<k;i++) {
        // The first combination is 0..k-1; for n=4, k=2 it is {0,1}.
        nextCombination[i]=i;
      }
    } else if (k==0) {
      // For k==0 no combination is returned: hasNext() is false from the start.
      nextCombination=null;
    } else {
      throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k="+k+")");
    }
  }

  /**
   * Returns true if there is another combination.
   * @return True if there is another combination.
   */
  public boolean hasNext() {
    return nextCombination!=null;
  }

  /**
   * Return the next combination.
   * @throws NoSuchElementException If <CODE>hasNext()</CODE>
   *   returns false.
   * @return The next combination as an integer array.
   */
  public int[] next() {
    if (nextCombination!=null) {
      // A copy lets callers change the result without disturbing the iteration.
      int[] present=new int[nextCombination.length];
      System.arraycopy(nextCombination,0,present,0,present.length);
      // The next combination is computed ahead of time; null marks that the one being returned is
      // the last.
      if (!next(nextCombination,the_n)) {
        nextCombination=null;
      }
      return present;
    } else {
      throw new NoSuchElementException("No more combinations.");
    }
  }

  /**
   * Creates the next combination.
   * @param combination The current combination (array of integers).
   * @param n the total number of objects to chose from.
   * @return True, if the present combination is not the last one.
   */
  private static boolean next(int[] combination, int n){
    int k=combination.length;
    // Finds the rightmost slot below its maximum n-(k-i). For n=5, k=3 the maxima are 2,3,4, so
    // {0,3,4} becomes {1,2,3}.
    for (int i=k-1;i>=0;i--) {
      if (combination[i]<n-(k-i)) {
        combination[i]++;
        for (int j=i+1;j<k;j++) {
          // Refills the tail with the smallest increasing values after slot i.
          combination[j]=combination[i]+j-i;
        }
        return true;
      }
    }
    // Every slot is at its maximum: {n-k,...,n-1} was the last combination.
    return false;
  }
}
