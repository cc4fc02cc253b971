package converter;

import java.io.PrintWriter;
import java.io.StringWriter;

import logevent.LoggingEvent;
import pattern.Converter;

/**
 * Writes the stack trace of the event's throwable, or nothing when it has none.
 */
public final class ThrowableConverter extends Converter<Object> {

    @Override
    public String convert(Object event) {
        Throwable throwable = event instanceof LoggingEvent ? ((LoggingEvent) event).throwable : null;
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
