package util.hashset;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Views over a collection stored in indexed slots; KeyView iterates the slots in order.
 */
public abstract class CollectionViews {

    public KeyView keyView;

    protected abstract int size();

    protected abstract Object valueAt(int index);

    protected abstract void removeAt(int index);

    public final class KeyView {

        public Iterator iterator() {
            return new Iterator() {
                int index;
                boolean canRemove;

                @Override
                public boolean hasNext() {
                    return index < size();
                }

                @Override
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    canRemove = true;
                    return valueAt(index++);
                }

                @Override
                public void remove() {
                    if (!canRemove) {
                        throw new IllegalStateException();
                    }
                    // The removal shifts later slots left, so the next element is at the same index.
                    removeAt(--index);
                    canRemove = false;
                }
            };
        }
    }
}
