/*
 * Shows a long pulse for a PendingResult only when its pending collection holds at least one
 * entry. An empty collection gives no feedback.
 */
package app.player;

import app.toast.ToastDuration;
import events2.Callback;
import events2.PendingResult;

public final class NonEmptyLongVibrationListener implements Callback<PendingResult> {
  public final HapticFeedback parent;

  public NonEmptyLongVibrationListener(HapticFeedback parent) {
    this.parent = parent;
  }

  @Override
  public void onEvent(PendingResult e) {
    if (e.pending.size() > 0) {
      HapticFeedback.vibrate(this.parent, ToastDuration.Long);
    }
  }
}
