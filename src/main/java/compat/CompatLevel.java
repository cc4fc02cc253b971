package compat;

import android.os.Build;

/**
 * API level of the device the app runs on.
 */
public final class CompatLevel {
    public static final int value = Build.VERSION.SDK_INT;
}
