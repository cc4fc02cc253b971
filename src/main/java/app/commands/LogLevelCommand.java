/*
 * Defines the "log-level" command, which keeps the SLF4J logger factory that is active when the
 * command is constructed.
 */
package app.commands;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public final class LogLevelCommand extends Command {

    public final ILoggerFactory loggerFactory;

    public LogLevelCommand() {
        super("log-level");
        loggerFactory = LoggerFactory.getILoggerFactory();
        new AtomicReference<>();
    }

}
