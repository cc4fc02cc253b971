package format;

import java.util.TimeZone;

import pattern.TimeFormatter;
import time.TimePattern;

/**
 * Makes time formatters for a pattern and a time zone.
 */
public interface TimeFormatterFactory {
    TimeFormatter createTimeFormatter(TimePattern pattern, TimeZone timeZone);
}
