package resources;

/**
 * Holds one resource, empty until set.
 */
public final class ResourceHolder {
    public Object resource;
}
