/*
 * Always gives ANSI code "1;31", whatever the event.
 */
package app.log.ansi;

public final class AnsiBoldRed<E> extends AnsiColor<E> {
  @Override
  public final String code(E event) {
    return "1;31";
  }
}
