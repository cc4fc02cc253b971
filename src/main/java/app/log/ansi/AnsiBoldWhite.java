/*
 * Always gives ANSI code "1;37", whatever the event.
 */
package app.log.ansi;

public final class AnsiBoldWhite<E> extends AnsiColor<E> {
  @Override
  public final String code(E event) {
    return "1;37";
  }
}
