/*
 * Turns route events into feedback pulses. The constructor registers one listener per event class
 * on the RouteController singleton, and each listener calls vibrate with a duration.
 */
package app.player;

import app.settings.AppPreferences;
import app.toast.ToastDuration;
import app.toast.ToastHelper;
import events2.DirectionsStepResult;
import events2.Event2;
import events2.LoadedResult;
import events2.PendingResult;
import events2.ValueResult;
import events2.WaypointResult;

/**
 * HapticFeedback manager
 *
 */
public final class HapticFeedback {
  public static volatile HapticFeedback instance;

  public ToastHelper feedback;

  public HapticFeedback(ToastHelper toastHelper) {
    this.feedback = toastHelper;
    // addListener skips only an identical listener instance, so each new HapticFeedback adds
    // another full set of listeners.
    RouteController.getInstance().addListener(LoadedResult.class, new RouteProgressListener());
    RouteController.getInstance().addListener(ValueResult.class, new ArrivalListener());
    RouteController.getInstance().addListener(Event2.class, new ShortVibrationListener(this));
    RouteController.getInstance().addListener(DirectionsStepResult.class, new ShortVibrationListener2(this));
    RouteController.getInstance().addListener(WaypointResult.class, new LongVibrationListener(this));
    RouteController.getInstance().addListener(PendingResult.class, new NonEmptyLongVibrationListener(this));
  }

  public static void vibrate(HapticFeedback parent, ToastDuration duration) {
    // Feedback is shown only when the speech-always preference is off and a helper is present.
    boolean canVibrate =
        !AppPreferences.instance.isSpeechAlways() && parent.feedback != null;
    if (canVibrate) {
      parent.feedback.show(duration);
    }
  }
}
