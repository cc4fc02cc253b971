package config;

/**
 * Global switch of the ANR report upload.
 */
public final class FeatureFlags {
    public static volatile boolean disabled;

    public static boolean isDisabled() {
        return disabled;
    }
}
