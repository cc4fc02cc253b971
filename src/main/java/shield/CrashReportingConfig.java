package shield;

/**
 * Switches for crash and error reporting; both are on until switched off.
 */
public final class CrashReportingConfig {
    public static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isReportingEnabled() {
        return enabled;
    }
}
