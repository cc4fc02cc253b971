/*
 * Mutable pair of a name and any value, the element type of SyncTask.params.
 */
package app.objects;

public final class NameValue {
    public String name;
    public Object value;
}
