package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Removes helper frames from exceptions thrown by the cast helpers.
 */
public final class ArgumentChecks {

    /**
     * Drops the frames up to and including the last frame of the named class, so the trace starts
     * at the caller of the helper. A trace without that class is left as it is.
     */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stackTrace.length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        if (last >= 0) {
            List<StackTraceElement> kept = new ArrayList<>(Arrays.asList(stackTrace).subList(last + 1, stackTrace.length));
            throwable.setStackTrace(kept.toArray(new StackTraceElement[0]));
        }
        return throwable;
    }
}
