/*
 * Static helpers that format a number of seconds as a clock-style duration and a size as an SI
 * string with one decimal place.
 */
package com.stfalcon.chatkit.sample.utils;

import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.TimeZone;

public final class FormatUtils {

    private FormatUtils() {
        // Throwing here stops instances from being created, even through reflection.
        throw new AssertionError();
    }

    public static String getDurationString(int durationSeconds) {
        Date currentDate = new Date(durationSeconds * 1000);
        SimpleDateFormat dateFormat =
                new SimpleDateFormat(durationSeconds >= 3600 ? "HH:mm:ss" : "mm:ss");
        // GMT removes any time-zone offset, so the date formats as elapsed time: 3725 gives
        // "01:02:05" and 125 gives "02:05".
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(currentDate);
    }

    public static String getSizeStringInMb(int sizeByte) {
        // The input is multiplied by 1024 and then scaled in steps of 1000. For 2000, that gives
        // 2048000, which becomes 2048 with the unit 'M' and prints as "2.0 MB".
        return humanReadableByteCountSI(sizeByte * 1024L);
    }

    private static String humanReadableByteCountSI(long bytes) {
        // Values between -999 and 999 are printed as whole bytes with no decimal.
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The 999_950 limit moves values that would round up to 1000.0 into the next unit. 999950
        // bytes becomes 999 with 'M' and prints as "1.0 MB", while 999949 stays at "999.9 kB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }
}
