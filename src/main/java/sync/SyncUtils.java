package sync;

import com.cyrotia.model.ObjBox;

/**
 * Helpers for synced objects.
 */
public final class SyncUtils {

    /**
     * Unique key of an object in the object database: its type and id joined by '_'.
     */
    public static String ukey(String type, Object id) {
        return type + "_" + id;
    }

    /**
     * Whether the box carries its object.
     */
    public static boolean hasData(ObjBox box) {
        return ObjBox.getObject(box) != null;
    }
}
