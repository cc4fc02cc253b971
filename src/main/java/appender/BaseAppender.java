package appender;

/**
 * An appender with a name that handles events only while started.
 */
public abstract class BaseAppender implements LogAppender {
    public String name;
    public boolean started;

    public abstract void append(Object event);

    @Override
    public void doAppend(Object event) {
        if (started) {
            append(event);
        }
    }
}
