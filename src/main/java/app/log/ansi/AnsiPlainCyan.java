/*
 * Always gives ANSI code "36", whatever the event.
 */
package app.log.ansi;

public final class AnsiPlainCyan<E> extends AnsiColor<E> {
  @Override
  public final String code(E event) {
    return "36";
  }
}
