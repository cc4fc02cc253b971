/*
 * Adds each reported object to a weakly held set that isShielded checks. When crash reporting is
 * on, it also logs the throwable and saves a report file. Nothing happens while enabled is false,
 * its default.
 */
package app.fensatix;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.log.AnrReportFile;
import app.log.CrashLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import shield.CrashReportingConfig;

public final class FensaTix {
    public static void report(@Nullable Throwable th, @NotNull Object obj) {
        if (!enabled) return;
        shieldedObjects.add(obj);
        if (CrashReportingConfig.isReportingEnabled()) {
            CrashLog.record(th);
            new AnrReportFile(th, AnrReportFile.ReportType.FensaTix).save();
        }
    }

    public static final boolean isShielded(@NotNull Object o) {
        return shieldedObjects.contains(o);
    }

    public static boolean enabled;

    /**
     * Backed by a WeakHashMap, so an entry drops out once its object is no longer strongly
     * reachable elsewhere.
     */
    public static final Set<Object> shieldedObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
}
