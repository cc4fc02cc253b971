package app.toast;

import android.content.Context;
import android.os.Vibrator;

import com.cyrotia.audioguide.AGApplication;

/**
 * Haptic feedback: plays a ToastDuration pattern on the device vibrator. One shared instance,
 * created by ViewUtils for the player or on first use by ToastMaker.
 */
public final class ToastHelper {
    public static volatile ToastHelper instance;

    public final Vibrator vibrator;

    public ToastHelper(Context context) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void show(ToastDuration duration) {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(duration.pattern, -1);
        }
    }

    /** Plays a pattern on the shared instance. */
    public static final class ToastMaker {
        public static void show(ToastDuration duration) {
            if (ToastHelper.instance == null) {
                synchronized (ToastHelper.class) {
                    if (ToastHelper.instance == null) {
                        ToastHelper.instance = new ToastHelper(AGApplication.context);
                    }
                }
            }
            ToastHelper.instance.show(duration);
        }
    }
}
