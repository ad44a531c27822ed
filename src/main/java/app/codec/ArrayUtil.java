/*
 * Static helpers for byte and char arrays: null-aware equality, copying, content hashing, and a
 * read-only iterator over an object array. Equal contents always give equal hashes.
 */
package app.codec;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayUtil {

    /**
     * True for the same reference, including both null; false if only one is null or lengths
     * differ; otherwise compares element by element.
     */
    public static boolean areEqual(byte[] one, byte[] two) {
        if (one == two) {
            return true;
        }
        if (one == null || two == null) {
            return false;
        }

        if (one.length != two.length) {
            return false;
        }
        for (int i = 0; i != one.length; i++) {
            if (one[i] != two[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean areEqual(char[] one, char[] two) {
        if (one == two) {
            return true;
        }
        if (one == null || two == null) {
            return false;
        }

        if (one.length != two.length) {
            return false;
        }
        for (int i = 0; i != one.length; i++) {
            if (one[i] != two[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a separate copy, so later writes to either array do not show in the other; null
     * stays null.
     */
    public static byte[] cloneArray(byte[] array) {
        if (array == null) {
            return null;
        }
        final byte[] newArray = new byte[array.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Starts from length + 1 and folds elements from last to first, multiplying by 257 and then
     * XORing, with silent int overflow. For {1} this gives 2*257 ^ 1 = 515. Null gives 0 and empty
     * gives 1. Bytes are sign-extended, so 0xFF mixes in as -1.
     */
    public static int hashArray(byte[] b) {
        if (b == null) {
            return 0;
        }
        int i = b.length;
        int hash = i + 1;
        while (--i >= 0) {
            hash *= 257;
            hash ^= b[i];
        }
        return hash;
    }

    /**
     * Same scheme as the byte version, but chars are unsigned and mix in as 0 to 65535.
     */
    public static int hashArray(char[] c) {
        if (c == null) {
            return 0;
        }
        int i = c.length;
        int hash = i + 1;
        while (--i >= 0) {
            hash *= 257;
            hash ^= c[i];
        }
        return hash;
    }

    /**
     * Walks the array once from index 0; next past the end throws NoSuchElementException and
     * remove is unsupported.
     */
    public static class ArrayIterator<T> implements Iterator<T> {
        private final T[] array;
        private       int index = 0;

        public ArrayIterator(final T[] array) {
            this.array = array;
        }

        @Override
        public boolean hasNext() {
            return index < array.length;
        }

        @Override
        public T next() {
            if (index == array.length) {
                throw new NoSuchElementException("Out of elements: " + index);
            }
            return array[index++];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove element from an Array.");
        }
    }
}
