package beldetia.math.discrete;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * An iterator which iterates over the all permutations of a given
 * number of objects.
 */
public class PermutationIterator{

  /**
   * Values still free for positions myIndex onward.
   */
  private MyIntVec numbers;

  /**
   * One array shared by every recursion level; each level writes only its own myIndex slot.
   */
  private int[] actualPermutations=null;
  private boolean doInit=false;

  /**
   * Fills the later positions; null when only one value is left.
   */
  private PermutationIterator myPermutations=null;
  private int counter=0;
  private int myIndex=0;


  /**
   * Creates a new iterator for all permutations
   * of the numbers 0,1,2,...,i-1.
   * <p>
   * Example: <code>for(PermutationIterator pi=new PermutationIterator(2);pi.hasNext();)
   *              pi.next();</code>
   * @param i The number of members to be permutated.
   */
  public PermutationIterator(int i) {
    // For i=0 nothing is returned. The order is lexicographic: for i=3 it is 012, 021, 102, 120,
    // 201, 210.
    actualPermutations=new int[i];
    numbers=new MyIntVec(i);
    for (int m=0;m<i;++m) {
      actualPermutations[m]=m;
      numbers.add(m);
    }
    init();
  }

  /**
   * Constructor for the recursive function.
   * @param numbers The numbers to permutate.
   * @param permutation The actual permutation.
   * @param resetToZero True if the subiterator must be reset the first result vector.
   */
  private PermutationIterator(MyIntVec numbers,int[] permutation,boolean resetToZero) {
    actualPermutations=permutation;
    doInit=resetToZero;
    this.numbers=numbers;
    init();
  }

  /**
   * Constructor for the recursive function.
   * @param numbers The numbers to permutate.
   * @param removeNo This number must be removed from the array.
   * @param permutation The actual permutation.
   * @param resetToZero True if the subiterator must be reset the first result vector.
   */
  private PermutationIterator(MyIntVec numbers,int removeNo, int[] permutation,boolean resetToZero) {
    doInit=resetToZero;
    actualPermutations=permutation;
    this.numbers=numbers;
    counter=removeNo;
    initRemove();
  }

  private void init() {

    // Positions already fixed by outer levels; for length 4 with 2 values left, myIndex is 2.
    myIndex=actualPermutations.length-numbers.size();
    MyIntVec newNumbers=(MyIntVec)numbers.clone();
    if(newNumbers.size()>1) {
      // Index 0 is removed because counter starts at 0, so numbers.get(0) is placed first.
      newNumbers.remove(0);
      myPermutations=new PermutationIterator(newNumbers,actualPermutations,doInit);
    }
    // The sub-iterator must be reset to the beginning only
    // in the first call
    doInit=false;
  }

  /**
   * Initialize the permutations using a given number.
   */
  private void initRemove() {
    myIndex=actualPermutations.length-numbers.size();
    for (int i=0;i<numbers.size();i++) {
      System.err.print(" "+numbers.get(i));
    }
    System.err.println();
    MyIntVec newNumbers=(MyIntVec)numbers.clone();
    if(newNumbers.size()>1) {
      newNumbers.remove(counter);
      myPermutations=new PermutationIterator(newNumbers,
                                             newNumbers.size()-1,
                                             actualPermutations,doInit);
    }
    // The sub-iterator must be reset to the beginning only
    // in the first call
    doInit=false;
  }

  /**
   * Resets the permutation iterator to return
   * for the first call to <code>{@link #next next()}</code>
   * the identity permutation of numbers.
   */
  public void reset() {
    // Only the top level (myIndex==0) resets; sub-iterators rebuild themselves.
    if (myIndex==0) {
      counter=0;
      init();
    }
  }

  /**
   * Returns false if all permutations have been generated.
   */
  public boolean hasNext() {
    return counter<numbers.size();
  }

  /**
   * Returns the next permutation.
   */
  public int[] next() {
    if(counter<numbers.size()) {
      // This slot is written before the sub-iterator fills the later ones.
      actualPermutations[myIndex]=numbers.get(counter);
      if (myPermutations!=null) {
        myPermutations.next();
        // When the sub-iterator runs out, the next value takes this slot and a new sub-iterator
        // runs over the rest.
        if (!myPermutations.hasNext()) {
          ++counter;
          if (counter<numbers.size()) {
            MyIntVec newNumbers=(MyIntVec)numbers.clone();
            newNumbers.remove(counter);
            myPermutations=new PermutationIterator(
              newNumbers,
              actualPermutations,doInit);
          }
        }
      } else {
        // A leaf holds a single value and yields it once.
        ++counter;
      }
    } else {
      throw new NoSuchElementException("No more permutations.");
    }
    // Copied because the shared array is overwritten by the next call.
    int[] t=new int[actualPermutations.length];
    System.arraycopy(actualPermutations,0,t,0,t.length);
    return t;
  }

  /**
   * Each int is stored in a one-element array. clone copies only the list, which is enough because
   * the arrays are never changed in place.
   */
  private class MyIntVec {
    public ArrayList numbers=null;

    MyIntVec() {
    }

    MyIntVec(int n) {
      numbers=new ArrayList(n);
    }

    MyIntVec(int[] p) {
      numbers=new ArrayList(p.length);
      for (int i=0;i<p.length;i++) {
        this.add(p[i]);
      }
    }

    public void add(int n) {
      numbers.add(new int[]{n});
    }

    public int get(int i) {
      return ((int[])numbers.get(i))[0];
    }

    public int remove(int i) {
      return ((int[])numbers.remove(i))[0];
    }

    public int size() {
      return numbers.size();
    }

    public Object clone() {
      MyIntVec newNumbers=new MyIntVec();
      newNumbers.numbers=(ArrayList)numbers.clone();
      return newNumbers;
    }
  }
}
