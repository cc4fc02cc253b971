package app.toast;

/**
 * Vibration patterns (off/on times in milliseconds) used as feedback: Short for an accepted scan,
 * TripleShort for a step, Long for a waypoint.
 */
public enum ToastDuration {
    Short(new long[]{0L, 80L}),
    TripleShort(new long[]{0L, 80L, 120L, 80L, 120L, 80L}),
    Long(new long[]{0L, 400L});

    public final long[] pattern;

    ToastDuration(long[] pattern) {
        this.pattern = pattern;
    }
}
