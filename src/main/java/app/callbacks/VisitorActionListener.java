package app.callbacks;

/**
 * The screen that hosts the visitors list; VisitorAdapter hands the list's actions to it.
 */
public interface VisitorActionListener {
}
