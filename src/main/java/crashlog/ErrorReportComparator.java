package crashlog;

import java.util.Comparator;

/**
 * Orders error reports newest first; reports without a time stamp come last.
 */
public final class ErrorReportComparator implements Comparator<ErrorReport> {
    public static final ErrorReportComparator INSTANCE = new ErrorReportComparator();

    @Override
    public int compare(ErrorReport a, ErrorReport b) {
        if (a.timestamp == null) {
            return b.timestamp == null ? 0 : 1;
        }
        if (b.timestamp == null) {
            return -1;
        }
        return b.timestamp.compareTo(a.timestamp);
    }
}
