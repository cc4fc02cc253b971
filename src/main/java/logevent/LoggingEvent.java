package logevent;

import ch.qos.logback.classic.Level;

/**
 * One log call: its level, message and throwable (null when none).
 */
public final class LoggingEvent {
    public final Level level;
    public final String message;
    public final Throwable throwable;

    public LoggingEvent(Level level, String message, Throwable throwable) {
        this.level = level;
        this.message = message;
        this.throwable = throwable;
    }

    public Level getLevel() {
        return level;
    }
}
