/*
 * Holds stack trace settings whose text form shows one setting, printStackTraceOnError, and always
 * reports it as false.
 */
package app.commands;

import java.util.StringJoiner;

public final class StackTraceSettings {

    @Override
    public String toString() {
        return new StringJoiner(", ", StackTraceSettings.class.getSimpleName() + "[", "]")
                .add("printStackTraceOnError=" + false)
                .toString();
    }

}
