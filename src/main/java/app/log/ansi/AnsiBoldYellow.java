/*
 * Always gives ANSI code "1;33", whatever the event.
 */
package app.log.ansi;

public final class AnsiBoldYellow<E> extends AnsiColor<E> {
  @Override
  public final String code(E event) {
    return "1;33";
  }
}
