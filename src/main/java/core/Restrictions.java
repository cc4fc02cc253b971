package core;

/**
 * Whether data processing is restricted for this user; while it is, no reports are sent.
 */
public final class Restrictions {
    public static volatile boolean restricted;

    public static boolean isRestricted() {
        return restricted;
    }
}
