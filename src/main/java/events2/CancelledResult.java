/*
 * Field-free Event3 whose type alone marks a cancelled outcome.
 */
package events2;

public final class CancelledResult implements Event3 {
}
