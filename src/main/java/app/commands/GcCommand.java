/*
 * Defines the command registered under the name "gc"; it adds no behaviour of its own.
 */
package app.commands;

public final class GcCommand extends Command {

    public GcCommand() {
        super("gc");
        Runtime.getRuntime();
    }

}
