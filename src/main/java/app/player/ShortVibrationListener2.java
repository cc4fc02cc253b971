/*
 * Shows a triple-short pulse through HapticFeedback.vibrate for each DirectionsStepResult, the
 * event class HapticFeedback registers it under.
 */
package app.player;

import app.toast.ToastDuration;
import events2.Callback;
import events2.DirectionsStepResult;

public final class ShortVibrationListener2 implements Callback<DirectionsStepResult> {
  public final HapticFeedback parent;

  public ShortVibrationListener2(HapticFeedback parent) {
    this.parent = parent;
  }

  @Override
  public void onEvent(DirectionsStepResult e) {
    HapticFeedback.vibrate(this.parent, ToastDuration.TripleShort);
  }
}
