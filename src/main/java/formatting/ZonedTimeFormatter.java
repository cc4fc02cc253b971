package formatting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pattern.TimeFormatter;
import time.TimePattern;

/**
 * Formats times with a pattern in a given time zone. The text of the last second formatted is
 * kept, so repeated calls within one second reuse it.
 */
public final class ZonedTimeFormatter implements TimeFormatter {
    private final SimpleDateFormat format;
    private final boolean cacheable;
    private long lastSecond = -1;
    private String lastText;

    public ZonedTimeFormatter(TimePattern pattern, TimeZone timeZone) {
        this.format = new SimpleDateFormat(pattern.pattern, Locale.US);
        this.format.setTimeZone(timeZone);
        this.cacheable = !pattern.pattern.contains("S");
    }

    @Override
    public synchronized String format(long millis) {
        long second = millis / 1000;
        if (cacheable && second == lastSecond) {
            return lastText;
        }
        lastSecond = second;
        lastText = format.format(new Date(millis));
        return lastText;
    }
}
