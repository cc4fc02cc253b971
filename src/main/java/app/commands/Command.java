package app.commands;

/**
 * A named command; the registry keeps it under "/" + name.
 */
public abstract class Command {
    public final String name;

    protected Command(String name) {
        this.name = name;
    }
}
