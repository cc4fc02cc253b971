package stacktrace;

/**
 * One stack trace element with its packaging, which is null until known.
 */
public final class StackFrame {
    public final StackTraceElement element;
    public PackagingInfo packaging;

    public StackFrame(StackTraceElement element) {
        this.element = element;
    }
}
