/*
 * Field-free Event3 whose type alone signals an idle state.
 */
package events2;

public final class IdleResult implements Event3 {
}
