/*
 * Stores StoredRecord slots under indices 0 to size-1, either densely in an array or sparsely in a
 * TreeMap holding only non-null slots. Exactly one of array and map is non-null at a time;
 * setSparse converts between them and every other method branches on which one is set. theSize is
 * the logical size in both modes, so a sparse store can grow without allocating slots.
 */
package beldetia.marvin.view;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class StoredRecordArray {
	
	private StoredRecord[] array;
	private Map map;
	private int theSize;

	/**
	 * Starts in dense mode with every slot null.
	 */
	public StoredRecordArray(int size) {
		array = new StoredRecord[size];
		map = null;
		theSize = size;
	}

	/**
	 * In sparse mode an absent index gives null rather than an exception, even when it is out of
	 * range.
	 */
	public StoredRecord get(int idx) {
		if (array != null) {
			return array[idx];
		}
		return (StoredRecord)map.get(new Integer(idx));
	}
	
	public void set(int idx, StoredRecord elem) {
		if (array != null) {
			array[idx] = elem;
		} else {
			// The map would accept any key, so the range is checked by hand here; dense mode
			// relies on the array's own bounds.
			if (idx < 0 || idx >= theSize) {
				throw new IndexOutOfBoundsException(
					"Index " + idx + " is out of range [0, " + (theSize - 1) + "]");
			}
			if (elem != null) {
				map.put(new Integer(idx), elem);
			} else {
				map.remove(new Integer(idx));
			}
		}
	}

	/**
	 * Dense mode clamps the end to the array length; sparse mode removes whatever keys in the
	 * range are present.
	 */
	public void unsetElements(int idx, int length) {
		int last = idx + length;
		if (array != null) {
			if (last > array.length) {
				last = array.length;
			}
			for (int i=idx; i < last; i++) {
				array[i] = null;
			}
		} else {
			for (int i=idx; i < last; i++) {
				map.remove(new Integer(i));
			}
		}
	}

	public void moveElements(int oldIdx, int newIdx, int length) {
		if (oldIdx == newIdx) {
			return;
		}
		if (array != null) {
			// System.arraycopy copes with overlapping ranges and leaves source slots outside the
			// target as they were.
			System.arraycopy(array, oldIdx, array, newIdx, length);
			return;
		}
		int idxDelta = newIdx - oldIdx;
		int last = oldIdx + length;
		// Moving up, e.g. 0..2 to 1..3, goes 2 to 3, then 1 to 2, then 0 to 1; moving down walks
		// forward instead. An empty source slot clears its target too, and every source key is
		// removed before its target is written.
		if (newIdx > oldIdx) {
			// move from the end so overlapping entries are not overwritten
			for (int i=last-1; i >= oldIdx; i--) {
				Integer fromidx = new Integer(i);
				Integer toidx = new Integer(i + idxDelta);
				StoredRecord se = (StoredRecord)map.get(fromidx);
				if (se != null) {
					map.remove(fromidx);
					map.put(toidx, se);
				} else {
					map.remove(fromidx);
					map.remove(toidx);
				}
			}
		} else {
			for (int i=oldIdx; i < last; i++) {
				Integer fromidx = new Integer(i);
				Integer toidx = new Integer(i + idxDelta);
				StoredRecord se = (StoredRecord)map.get(fromidx);
				if (se != null) {
					map.remove(fromidx);
					map.put(toidx, se);
				} else {
					map.remove(fromidx);
					map.remove(toidx);
				}
			}
		}
	}

	/**
	 * Shrinking drops slots at or above the new size in both modes; growing adds null slots in
	 * dense mode and only widens the allowed range in sparse mode.
	 */
	public void setSize(int newTheSize) {
		if (theSize == newTheSize) {
			return;
		}
		if (array != null) {
			int origSize = theSize;
			if (origSize > newTheSize) {
				origSize = newTheSize;
			}
			StoredRecord[] newArray = new StoredRecord[newTheSize];
			System.arraycopy(array, 0, newArray, 0, origSize);
			array = newArray;
		} else {
			Iterator ii = map.entrySet().iterator();
			while (ii.hasNext()) {
				Map.Entry me = (Map.Entry)ii.next();
				Integer idx = (Integer)me.getKey();
				if (idx.intValue() >= newTheSize) {
					ii.remove();
				}
			}
		}
		theSize = newTheSize;
	}
	
	public int size() {
		return theSize;
	}

	/**
	 * The dense iterator visits every slot in index order, nulls included; the sparse one visits
	 * only stored records, in ascending index order because the map is a TreeMap.
	 */
	public java.util.Iterator iterator() {
		if (array != null) {
			return new java.util.Iterator() {
				private int i = 0;
				private boolean remove_called = false;
				public boolean hasNext() {
					return i < array.length;
				}
				public Object next() {
					remove_called = false;
					return array[i++];
				}
				// Clears the slot last returned; a second call before the next next(), or a call
				// before any next(), throws IllegalStateException.
				public void remove() {
					if (remove_called) {
						throw new IllegalStateException("StoredRecordArray iterator: "+
								"remove() already called for index "+i);
					}
					if (i == 0) {
						throw new IllegalStateException("StoredRecordArray iterator: "+
								"remove() called before any next()");
					}
					array[i-1] = null;
					remove_called = true;
				}
			};
		}
		return new java.util.Iterator() {
			private java.util.Iterator it = map.values().iterator();
			public boolean hasNext() {
				return it.hasNext();
			}
			public Object next() {
				return (StoredRecord)it.next();
			}
			public void remove() {
				it.remove();
			}
		};
	}

	/**
	 * Works like iterator, but each element is an Entry pairing the slot index with its record, so
	 * callers keep the index in sparse mode.
	 */
	public java.util.Iterator entryIterator() {
		if (array != null) {
			return new java.util.Iterator() {
				private int i = 0;
				private boolean remove_called = false;
				public boolean hasNext() {
					return i < array.length;
				}
				public Object next() {
					remove_called = false;
					Entry ret = new Entry(i, array[i]);
					i++;
					return ret;
				}
				public void remove() {
					if (remove_called) {
						throw new IllegalStateException("StoredRecordArray entryIterator: "+
								"remove() already called for index "+i);
					}
					if (i == 0) {
						throw new IllegalStateException("StoredRecordArray entryIterator: "+
								"remove() called before any next()");
					}
					array[i-1] = null;
					remove_called = true;
				}
			};
		}
		return new java.util.Iterator() {
			private java.util.Iterator it = map.entrySet().iterator();
			public boolean hasNext() {
				return it.hasNext();
			}
			public Object next() {
				Map.Entry me = (Map.Entry)it.next();
				return new Entry(((Integer)me.getKey()).intValue(), (StoredRecord)me.getValue());
			}
			public void remove() {
				it.remove();
			}
		};
	}
	
	public boolean isSparse() {
		return map != null;
	}

	public void setSparse(boolean sparse) {
		// Switches to the asked storage mode. Sparse keys are always below theSize because set
		// checks them and setSize prunes them, so they fit tmpArray.
		if (sparse == isSparse()) {
			return;
		}
		if (array != null) {
			// Null slots are skipped, so the map holds only the filled indices.
			Map tmpMap = new TreeMap();
			for (int i=0; i < array.length; i++) {
				StoredRecord se = array[i];
				if (se == null) {
					continue;
				}
				tmpMap.put(new Integer(i), se);
			}
			array = null;
			map = tmpMap;
		} else {
			StoredRecord[] tmpArray = new StoredRecord[theSize];
			Iterator ii = map.entrySet().iterator();
			Map.Entry e;
			while (ii.hasNext()) {
				e = (Map.Entry)ii.next();
				tmpArray[((Integer)e.getKey()).intValue()] = (StoredRecord)e.getValue();
			}
			array = tmpArray;
			map = null;
		}
	}

	/**
	 * Index and record pair returned by entryIterator; its constructor is private, so only code in
	 * StoredRecordArray can build one.
	 */
	public class Entry {
		private int theIndex;
		private StoredRecord theValue;
		private Entry(int key, StoredRecord value) {
			theIndex = key;
			theValue = value;
		}
		public int index() {
			return theIndex;
		}
		public StoredRecord value() {
			return theValue;
		}
	}

}
