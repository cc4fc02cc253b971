package base;

/**
 * Base of the app's library-style components (the command registry).
 */
public abstract class BaseComponent {
}
