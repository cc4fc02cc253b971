/*
 * Receives ValueResult events for HapticFeedback; onEvent does nothing.
 */
package app.player;

import events2.Callback;
import events2.ValueResult;

public final class ArrivalListener implements Callback<ValueResult> {
  @Override
  public void onEvent(ValueResult e) {
  }
}
