package app.objects;

/**
 * Sync stamps (server change counters) of the object database.
 */
public final class StampUtils {
    private StampUtils() {
    }

    /** The later of two stamps. */
    public static long max(long stamp, long other) {
        return Math.max(stamp, other);
    }
}
