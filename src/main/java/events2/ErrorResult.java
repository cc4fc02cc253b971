/*
 * Carries no fields; the class itself is the whole Event3 signal.
 */
package events2;

public final class ErrorResult implements Event3 {
}
