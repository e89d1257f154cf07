package util.hashset;

/**
 * CollectionViews over the slots of a HashArraySet.
 */
public final class HashArraySetViews extends CollectionViews {

    public final HashArraySet set;

    public HashArraySetViews(HashArraySet set) {
        this.set = set;
    }

    @Override
    protected int size() {
        return set.size;
    }

    @Override
    protected Object valueAt(int index) {
        return set.values[index];
    }

    @Override
    protected void removeAt(int index) {
        set.removeAt(index);
    }
}
