/*
 * Stores a set in two parallel arrays kept sorted by element hash code, finding elements by binary
 * search and then a linear scan over equal hashes instead of by buckets. add inserts at the
 * position that findIndex or indexOfNull encodes as a negative complement, growing the storage
 * when it is full; removeAt shifts later entries down and may shrink the storage. Arrays of length
 * 4 and 8 are recycled through two static pools shared by all instances and guarded by the class
 * lock, each holding at most 10 pairs; allocArrays draws from them. Iteration goes through a
 * lazily created HashArraySetViews.
 */
package util.hashset;

import androidx.activity.CommonUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class HashArraySet<E> implements Collection<E>, Set<E> {
    /**
     * The empty state shares these zero-length arrays; recycleArrays ignores them because their
     * length is neither 4 nor 8.
     */
    public static final int[] EMPTY_HASHES = new int[0];
    public static final Object[] EMPTY_VALUES = new Object[0];

    /**
     * Head of a linked list of pooled values arrays: each array holds the next head in slot 0 and
     * its matching hashes array in slot 1.
     */
    public static Object[] largeArrayPool;
    public static int largeArrayPoolSize;
    public static Object[] smallArrayPool;
    public static int smallArrayPoolSize;

    public HashArraySetViews collectionView;

    public int[] hashes = EMPTY_HASHES;
    public Object[] values = EMPTY_VALUES;
    /**
     * Only the first size slots of hashes and values are meaningful; slots beyond it may hold
     * stale hashes.
     */
    public int size = 0;

    @Override
    public final boolean addAll(Collection<? extends E> coll) {
        // Storage is grown once to the combined size up front; duplicates may leave part of it
        // unused.
        int finalSize = this.size + coll.size();
        int[] copyHashes;
        Object[] copyObjects;
        if(this.hashes.length < finalSize) {
            copyHashes = this.hashes;
            copyObjects = this.values;
            this.allocArrays(finalSize);
            if(this.size > 0) {
                System.arraycopy(copyHashes, 0, this.hashes, 0, this.size);
                System.arraycopy(copyObjects, 0, this.values, 0, this.size);
            }

            // Old arrays are recycled only after their contents are copied, because recycling
            // overwrites their first slots and nulls the rest.
            recycleArrays(copyHashes, copyObjects, this.size);
        }

        boolean isAdded = false;

        Object item;
        // Every element goes through add, which skips duplicates, so the result is true if at
        // least one element was new.
        for(Iterator iterator = coll.iterator(); iterator.hasNext(); isAdded |= this.add((E)item)) {
            item = iterator.next();
        }

        return isAdded;
    }

    @Override
    public final boolean equals(Object object) {
        if(this == object) {
            return true;
        } else if(object instanceof Set) {
            Set set = (Set)object;
            // Follows the Set contract: equal size plus every element contained in the other set.
            // Exceptions thrown by the other set's contains count as not equal.
            if(this.size != set.size()) {
                return false;
            } else {
                int i = 0;

                try {
                    while(i < this.size) {
                        Object value = this.values[i];
                        if(!set.contains(value)) {
                            return false;
                        }

                        ++i;
                    }

                    return true;
                } catch (NullPointerException | ClassCastException e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public final Iterator<E> iterator() {
        // The view and its key view are created on first use and then reused by later calls.
        if(this.collectionView == null) {
            this.collectionView = new HashArraySetViews(this);
        }

        CollectionViews views = this.collectionView;
        if(views.keyView == null) {
            views.keyView = views.new KeyView();
        }

        return views.keyView.iterator();
    }

    @Override
    public final String toString() {
        if(this.isEmpty()) {
            return "{}";
        } else {
            StringBuilder builder = new StringBuilder(this.size * 14);
            builder.append('{');

            for(int i = 0; i < this.size; ++i) {
                if(i > 0) {
                    builder.append(", ");
                }

                Object value = this.values[i];
                // A set that contains itself prints a placeholder instead of recursing into its
                // own toString.
                if(value != this) {
                    builder.append(value);
                } else {
                    builder.append("(this Set)");
                }
            }

            builder.append('}');
            return builder.toString();
        }
    }

    /**
     * Only arrays of length 4 or 8 are pooled. Slots from size-1 down to 2 are cleared, and slots
     * 0 and 1 are overwritten by the link and the hashes array; for size 8, slots 7 to 2 are
     * nulled.
     */
    public static void recycleArrays(int[] hashes, Object[] objects, int size) {
        int i;
        if(hashes.length == 8) {
            // The pools are static and shared by all instances, so each push and pop holds the
            // class lock.
            synchronized(HashArraySet.class) {
                if(largeArrayPoolSize < 10) {
                    objects[0] = largeArrayPool;
                    objects[1] = hashes;
                    i = size - 1;

                    while(true) {
                        if(i < 2) {
                            largeArrayPool = objects;
                            ++largeArrayPoolSize;
                            break;
                        }

                        objects[i] = null;
                        --i;
                    }
                }
            }
        } else if(hashes.length == 4) {
            synchronized(HashArraySet.class) {
                if(smallArrayPoolSize < 10) {
                    objects[0] = smallArrayPool;
                    objects[1] = hashes;
                    i = size - 1;

                    while(true) {
                        if(i < 2) {
                            smallArrayPool = objects;
                            ++smallArrayPoolSize;
                            break;
                        }

                        objects[i] = null;
                        --i;
                    }
                }
            }
        }
    }

    /**
     * Requests for 4 or 8 pop a pooled pair and null its link slots; any other size, or an empty
     * pool, gets fresh arrays. A pooled hashes array keeps stale values, which are harmless
     * because only the first size entries are read.
     */
    public final void allocArrays(int size) {
        Object[] pooled;
        if(size == 8) {
            synchronized(HashArraySet.class) {
                if(largeArrayPool != null) {
                    pooled = largeArrayPool;
                    this.values = pooled;
                    largeArrayPool = (Object[])pooled[0];
                    this.hashes = (int[])pooled[1];
                    pooled[1] = null;
                    pooled[0] = null;
                    --largeArrayPoolSize;
                    return;
                }
            }
        } else if(size == 4) {
            synchronized(HashArraySet.class) {
                if(smallArrayPool != null) {
                    pooled = smallArrayPool;
                    this.values = pooled;
                    smallArrayPool = (Object[])pooled[0];
                    this.hashes = (int[])pooled[1];
                    pooled[1] = null;
                    pooled[0] = null;
                    --smallArrayPoolSize;
                    return;
                }
            }
        }

        this.hashes = new int[size];
        this.values = new Object[size];
    }

    @Override
    public final boolean add(E value) {
        int hash;
        int index;
        // Null takes hash 0 and needs its own lookup, because findIndex calls equals on the value.
        if(value == null) {
            hash = 0;
            index = this.indexOfNull();
        } else {
            hash = value.hashCode();
            index = this.findIndex(hash, value);
        }

        if(index >= 0) {
            return false;
        } else {
            // A negative result is the complement of the insertion point: -3 becomes index 2.
            index = ~index;
            Object[] valueArray;
            int[] hashArray;
            if(this.size >= this.hashes.length) {
                hashArray = this.hashes;
                valueArray = this.values;
                // Capacity grows to 4, then 8, then by half again: size 12 grows to 18.
                this.allocArrays(this.size >= 8 ? this.size + (this.size >> 1) : (this.size >= 4 ? 8 : 4));
                if(this.hashes.length > 0) {
                    System.arraycopy(hashArray, 0, this.hashes, 0, hashArray.length);
                    System.arraycopy(valueArray, 0, this.values, 0, valueArray.length);
                }

                recycleArrays(hashArray, valueArray, this.size);
            }

            // Entries from index onward move up one slot so hashes stay in ascending order.
            if(index < this.size) {
                hashArray = this.hashes;
                int next = index + 1;
                System.arraycopy(hashArray, index, hashArray, next, this.size - index);
                valueArray = this.values;
                System.arraycopy(valueArray, index, valueArray, next, this.size - index);
            }

            this.hashes[index] = hash;
            this.values[index] = value;
            ++this.size;
            return true;
        }
    }

    /**
     * Binary search finds some entry with an equal hash; the method checks that entry, then scans
     * forward and backward through the run of equal hashes. If nothing matches, it returns the
     * complement of the slot after the run. Example: with hashes [5,7,7,9] and an unequal value of
     * hash 7, it returns ~3, which is -4. The value must not be null.
     */
    public final int findIndex(int hash, Object value) {
        int size = this.size;
        if(size == 0) {
            return -1;
        } else {
            int index = CommonUtils.binarySearch(size, hash, this.hashes);
            if(index < 0) {
                return index;
            } else if(value.equals(this.values[index])) {
                return index;
            } else {
                int end;
                for(end = index + 1; end < size && this.hashes[end] == hash; ++end) {
                    if(value.equals(this.values[end])) {
                        return end;
                    }
                }

                for(index -= 1; index >= 0 && this.hashes[index] == hash; --index) {
                    if(value.equals(this.values[index])) {
                        return index;
                    }
                }

                return ~end;
            }
        }
    }

    @Override
    public final void clear() {
        // Releases the arrays to the pools and returns to the shared empty arrays; an empty set is
        // left untouched.
        if(this.size != 0) {
            recycleArrays(this.hashes, this.values, this.size);
            this.hashes = EMPTY_HASHES;
            this.values = EMPTY_VALUES;
            this.size = 0;
        }
    }

    @Override
    public final boolean contains(Object key) {
        return this.indexOf(key) >= 0;
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        // Returns false at the first missing element; an empty collection gives true.
        Iterator iterator = collection.iterator();

        Object next;
        do {
            if(!iterator.hasNext()) {
                return true;
            }

            next = iterator.next();
        } while(this.contains(next));

        return false;
    }

    /**
     * Mirrors findIndex for hash 0, but tests slots for null by identity, since non-null elements
     * can also hash to 0.
     */
    public final int indexOfNull() {
        int size = this.size;
        if(size == 0) {
            return -1;
        } else {
            int index = CommonUtils.binarySearch(size, 0, this.hashes);
            if(index < 0) {
                return index;
            } else if(this.values[index] == null) {
                return index;
            } else {
                int end;
                for(end = index + 1; end < size && this.hashes[end] == 0; ++end) {
                    if(this.values[end] == null) {
                        return end;
                    }
                }

                for(index -= 1; index >= 0 && this.hashes[index] == 0; --index) {
                    if(this.values[index] == null) {
                        return index;
                    }
                }

                return ~end;
            }
        }
    }

    public final void removeAt(int index) {
        Object removed = this.values[index];
        // Removing the last element releases the arrays and returns to the empty constants.
        if(this.size <= 1) {
            recycleArrays(this.hashes, this.values, this.size);
            this.hashes = EMPTY_HASHES;
            this.values = EMPTY_VALUES;
            this.size = 0;
        } else {
            // Shrink the storage when it is mostly empty
            if(this.hashes.length > 8 && this.size < this.hashes.length / 3) {
                int[] oldHashes = this.hashes;
                Object[] oldValues = this.values;
                this.allocArrays(this.size > 8 ? this.size + (this.size >> 1) : 8);
                --this.size;
                if(index > 0) {
                    System.arraycopy(oldHashes, 0, this.hashes, 0, index);
                    System.arraycopy(oldValues, 0, this.values, 0, index);
                }

                if(index < this.size) {
                    int next = index + 1;
                    System.arraycopy(oldHashes, next, this.hashes, index, this.size - index);
                    System.arraycopy(oldValues, next, this.values, index, this.size - index);
                }
            } else {
                --this.size;
                if(index < this.size) {
                    System.arraycopy(this.hashes, index + 1, this.hashes, index, this.size - index);
                    System.arraycopy(this.values, index + 1, this.values, index, this.size - index);
                }

                // The vacated tail slot is nulled so the set keeps no reference to the removed
                // element.
                this.values[this.size] = null;
            }

        }
    }

    @Override
    public final int hashCode() {
        // The sum of the element hashes, with null counted as 0, matches the Set contract, so
        // equal sets give equal hash codes.
        int[] hashes = this.hashes;
        int hash = 0;

        for(int i = 0; i < this.size; ++i) {
            hash += hashes[i];
        }

        return hash;
    }

    public final int indexOf(Object key) {
        return key == null?this.indexOfNull():this.findIndex(key.hashCode(), key);
    }

    @Override
    public final boolean isEmpty() {
        return this.size <= 0;
    }

    @Override
    public final boolean remove(Object object) {
        int index = this.indexOf(object);
        if(index >= 0) {
            this.removeAt(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        boolean isRemoved = false;

        Object next;
        // Each element of the argument is removed at most once, because the set holds no
        // duplicates.
        for(Iterator iterator = collection.iterator(); iterator.hasNext(); isRemoved |= this.remove(next)) {
            next = iterator.next();
        }

        return isRemoved;
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        boolean isRemoved = false;

        // Walks backward so the shifting done by removeAt never skips an entry that has not been
        // checked.
        for(int i = this.size - 1; i >= 0; --i) {
            if(!collection.contains(this.values[i])) {
                this.removeAt(i);
                isRemoved = true;
            }
        }

        return isRemoved;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final Object[] toArray() {
        // Only the first size slots are copied, so spare capacity never appears in the result.
        Object[] array = new Object[this.size];
        System.arraycopy(this.values, 0, array, 0, this.size);
        return array;
    }

    @Override
    public final <T> T[] toArray(T[] array) {
        if(array.length < this.size) {
            // A new array of the same component type is made when the given one is too small. When
            // the given one is larger, the slot after the last element is set to null, as the
            // Collection contract requires.
            array = (T[]) Array.newInstance(array.getClass().getComponentType(), this.size);
        }

        System.arraycopy(this.values, 0, array, 0, this.size);
        if(array.length > this.size) {
            array[this.size] = null;
        }

        return array;
    }
}
