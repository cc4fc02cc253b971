/*
 * Colors converted log text with ANSI escape sequences, where each subclass supplies the code for
 * an event.
 */
package app.log.ansi;

import converter.WrappingConverter;

public abstract class AnsiColor<E> extends WrappingConverter<E> {
  public abstract String code(E event);

  @Override
  public final String transform(E event, String in) {
    StringBuilder sb = new StringBuilder();
    sb.append("\033[").append(code(event)).append("m").append(in).append("\033[0;39m");
    return sb.toString();
  }
}
