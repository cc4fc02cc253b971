/*
 * Shows a long pulse through HapticFeedback.vibrate on every WaypointResult event.
 */
package app.player;

import app.toast.ToastDuration;
import events2.Callback;
import events2.WaypointResult;

public final class LongVibrationListener implements Callback<WaypointResult> {
  public final HapticFeedback parent;

  public LongVibrationListener(HapticFeedback parent) {
    this.parent = parent;
  }

  @Override
  public void onEvent(WaypointResult e) {
    HapticFeedback.vibrate(this.parent, ToastDuration.Long);
  }
}
