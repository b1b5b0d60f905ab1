/*
 * Holds non-negative ints in an append-only array that doubles when full, with deletion done
 * through its iterator. Deleted slots are zeroed and counted, not shifted out. When the array is
 * full, add either compacts those slots away or doubles the capacity. Iterators share the outer
 * vector's array and counters.
 */
package com.telriza.hadoop.msgpack.sparse;

import java.util.Arrays;
import java.util.NoSuchElementException;

// Values are stored as v + 1 so that 0 marks a deleted slot
public class ElasticIntVector {
    public class Iterator {
        int nextIndex = 0;

        public boolean hasNext() {
            while (nextIndex < filled) {
                // Any positive slot is live. Zero slots are skipped by advancing nextIndex, so a
                // later call does not scan them again.
                if (array[nextIndex] > 0) {
                    return true;
                }

                nextIndex++;
            }
            return false;
        }

        public int next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            nextIndex++;
            return array[nextIndex - 1] - 1;
        }

        public void remove() {
            // Clears the slot last returned by next, so a next call must come first; before any,
            // the index is -1 and the array access throws.
            array[nextIndex - 1] = 0;
            deleteMarked++;
        }
    }

    private int[] array;
    private int filled;
    /**
     * The number of zeroed slots among the first filled ones; add uses it to choose between
     * compacting and growing.
     */
    private int deleteMarked;

    public ElasticIntVector() {
        this(256);
    }

    public ElasticIntVector(int initialSize) {
        if (initialSize <= 0) {
            initialSize = 32;
        }
        this.array = new int[initialSize];
        this.filled = 0;
        this.deleteMarked = 0;
    }

    public void add(int v) {
        if (v < 0) {
            throw new IllegalArgumentException("ElasticIntVector accepts only value >= 0");
        }

        if (array.length <= filled) {
            // Remove deleted elements
            if (deleteMarked > array.length / 4) {
                compaction();
            }
            else {
                resize();
            }
        }

        // Shifting by one keeps 0 free as the deleted marker: adding 0 stores 1, and adding 5
        // stores 6.
        array[filled] = v + 1;
        filled++;
    }

    private void resize() {
        int newSize = array.length * 2;
        this.array = Arrays.copyOf(array, newSize);
    }

    public Iterator iterator() {
        return new Iterator();
    }

    /**
     * Slides live entries down without changing their order, then resets the deletion count. Slots
     * past the new filled value keep stale data, but they are overwritten before they are read.
     */
    public void compaction() {
        int n = 0;
        for (int i = 0; i < filled; i++) {
            int v = array[i];
            if (v > 0) {
                array[n] = v;
                n++;
            }
        }

        this.filled = n;
        this.deleteMarked = 0;
    }
}
