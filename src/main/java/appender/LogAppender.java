package appender;

/**
 * Receives log events.
 */
public interface LogAppender {
    void doAppend(Object event);
}
