package app.commands;

import annotations.ExceptionOutput;
import annotations.LogOutput;
import annotations.PrintOutput;

import base.BaseComponent;

import java.util.concurrent.ConcurrentHashMap;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

import metrics.LoggerFactory2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Command registry is responsible for commands storing.</p>
 */
public final class CommandRegistry extends BaseComponent {

    public static final Logger LOG = LoggerFactory.getLogger(CommandRegistry.class);

    public final LoggerFactory2 output;

    /**
     * Store commands by path. Every command is registered under {@code "/" + command name}.
     */
    public final ConcurrentHashMap<String, Command> commandsByPath;

    /**
     * Holds one wrapper per registered command; registering the same command again replaces its
     * wrapper.
     */
    public final ConcurrentHashMap<Command, BaseWrapper> wrappersByCommand;

    public CommandRegistry(LoggerFactory2 output) {
        this.output = output;
        this.commandsByPath = new ConcurrentHashMap<>();
        this.wrappersByCommand = new ConcurrentHashMap<>();
    }

    /**
     * <p>Registration process:</p>
     * <p>Store the command under {@code "/" + command name} and wrap it according to the
     * annotations of its {@code execute(Map, PrintWriter)} method.</p>
     */
    public void register(Command command) {
        // For example, the name "gc" gives the path "/gc". A later command with the same name
        // replaces this entry, but the earlier command keeps its wrapper.
        commandsByPath.put('/' + command.name, command);
        // wrap the command according to the annotations of its execute method
        BaseWrapper wrapper = new BaseWrapper(command);
        Class<? extends Command> clazz = command.getClass();
        try {
            // getMethod sees only public methods, inherited ones included. Without a public
            // execute(Map, PrintWriter), the catch below keeps the base wrapper.
            Method method = clazz.getMethod("execute", Map.class, PrintWriter.class);
            // print annotation
            if (method.isAnnotationPresent(PrintOutput.class)) {
                PrintOutput print = method.getAnnotation(PrintOutput.class);
                String name = resolveName(print.name(), print.absolute(), command);
                output.registerPrint(name);
                // add wrapper
                wrapper = new PrintWrapper(wrapper);
            }
            if (method.isAnnotationPresent(LogOutput.class)) {
                LogOutput log = method.getAnnotation(LogOutput.class);
                String name = resolveName(log.name(), log.absolute(), command);
                output.registerLog(name);
                // add wrapper
                wrapper = new LogWrapper(wrapper);
            }
            if (method.isAnnotationPresent(ExceptionOutput.class)) {
                ExceptionOutput exceptions = method.getAnnotation(ExceptionOutput.class);
                // With no name given, the name is composed from the class name and "exceptions".
                // Print and log pass no group part.
                String name = resolveName(
                        exceptions.name(), exceptions.absolute(), command, "exceptions"
                );
                // Exception output is registered as a log name, like LogOutput.
                output.registerLog(name);
                exceptions.cause();
                // add wrapper
                wrapper = new ExceptionsWrapper(wrapper);
            }
        } catch (NoSuchMethodException e) {
            // no execute method: the command is kept with the base wrapper only
        }
        // This also runs when execute is missing, so every registered command gets a wrapper.
        wrappersByCommand.put(command, wrapper);
    }

    /**
     * <p>Strategies are looking like:</p>
     * <ol>
     * <li>Resolving from name.<br>
     * <p>If absoluteName == {@code true}, the name is returned as is.</p>
     * <p>Otherwise the name is composed from the command class name and the given name.</p></li>
     * <li>Resolving from class name (if there isn't any name): the command class name is
     * composed with {@code groupPart}.</li>
     * </ol>
     *
     * @param name         is concatenating with command class name
     * @param absoluteName the name is used without the command class name
     * @param command      is using to resolve name from class
     * @param groupPart    parts which will be concatenated after command class name
     *                     when no name is given
     *
     * @return resolved name for the annotated method
     */
    public String resolveName(String name, boolean absoluteName, Command command, String... groupPart) {
        // A null or empty name wins over absoluteName, so the flag is ignored in that case.
        if (name == null || name.isEmpty()) {
            // no name given: compose from the class name and the group parts
            return LoggerFactory2.composeName(command.getClass().getName(), groupPart);
        }
        if (absoluteName) {
            return name;
        }
        // When the name is not absolute, it is always prefixed by the fully qualified class name,
        // not the simple name.
        Class<? extends Command> clazz = command.getClass();
        return LoggerFactory2.composeName(clazz.getName(), name);
    }

    // --- wrappers ---

    public static class BaseWrapper {

        public final Command command;

        public BaseWrapper(Command command) {
            this.command = command;
        }

    }

    public static final class PrintWrapper extends BaseWrapper {

        public PrintWrapper(BaseWrapper wrapper) {
            // Each wrapper keeps only the command of the wrapper it is built from, not that
            // wrapper itself.
            super(wrapper.command);
        }

    }

    public static final class LogWrapper extends BaseWrapper {

        public LogWrapper(BaseWrapper wrapper) {
            super(wrapper.command);
        }

    }

    public static final class ExceptionsWrapper extends BaseWrapper {

        public ExceptionsWrapper(BaseWrapper wrapper) {
            super(wrapper.command);
        }

    }

}
