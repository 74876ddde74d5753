/*
 * A growable int list: the elements sit in data[0..size) and add doubles the array when it is
 * full, so appending runs in amortized constant time.
 */
package beldetia.util;

/**
 * A growable array of ints.
 */
public class IntVector {

    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        // At least 1, so the doubling in add never stays stuck at length 0.
        data = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public int elementAt(int i) {
        // Only the upper bound is checked here; a negative index fails on the array access itself.
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + size);
        }
        return data[i];
    }

    public boolean contains(int x) {
        for (int i = 0; i < size; i++) {
            if (data[i] == x) {
                return true;
            }
        }
        return false;
    }

    public void add(int x) {
        if (size == data.length) {
            int[] d = new int[2 * data.length];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = x;
    }

    public void addElement(int x) {
        add(x);
    }

    public void clear() {
        // Keeps the array, so later adds reuse its capacity.
        size = 0;
    }

    public int[] toArray() {
        int[] a = new int[size];
        System.arraycopy(data, 0, a, 0, size);
        return a;
    }
}
