/*
 * Shows a triple-short pulse through HapticFeedback.vibrate for each Event2 that the
 * HapticFeedback constructor subscribes it to.
 */
package app.player;

import app.toast.ToastDuration;
import events2.Callback;
import events2.Event2;

public final class ShortVibrationListener implements Callback<Event2> {
  public final HapticFeedback parent;

  public ShortVibrationListener(HapticFeedback parent) {
    this.parent = parent;
  }

  @Override
  public void onEvent(Event2 e) {
    HapticFeedback.vibrate(this.parent, ToastDuration.TripleShort);
  }
}
