package resource;

/**
 * A loaded resource held in memory.
 */
public interface DataResource<Z> {
    Class<Z> getResourceClass();

    Z get();

    /** Size in bytes. */
    int getSize();

    /** Frees what the resource holds; it is not used afterwards. */
    void recycle();
}
