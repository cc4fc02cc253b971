package flags;

/**
 * Flags set when the helper components are switched on.
 */
public final class AppFlags {
    public static volatile boolean resourceIdsEnabled;
    public static volatile boolean viewUtilsEnabled;
}
