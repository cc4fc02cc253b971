/*
 * Combines several roles. It looks up string resources by name and sets up text-to-speech, the
 * media player and the audio singletons in a fixed order. It reaches hidden View members through
 * reflection and acts as a lifecycle source that starts listeners at once. It also creates time
 * formatters, escapes characters and gates log output by priority. The reflective lookups run once
 * and are cached in static fields. Their fetched flags record that a lookup was tried, so a failed
 * lookup is not repeated.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import escape.EscapeUtil;
import events2.FlagResult;
import events2.VolumeEvent;
import flags.AppFlags;
import format.TimeFormatterFactory;
import formatting.ZonedTimeFormatter;
import app.imageloader.LanguageUtils;
import lifecycle.LifecycleListener;
import lifecycle.LifecycleSource;
import pattern.TimeFormatter;
import app.player.HapticFeedback;
import app.player.PlayerController;
import app.player.RouteController;
import app.settings.AppPreferences;
import state.StateMonitor;
import time.TimePattern;
import app.tts.AudioFocusManager;
import app.tts.AudioPlayer;
import app.tts.PlayerListener;
import app.tts.NotificationSoundPlayer;
import app.tts.PlayerMuteListener;
import app.tts.PlayerVolumeListener;
import app.tts.SpeechSynthesizer;
import app.tts.TtsHelper;
import app.toast.ToastHelper;

public class ViewUtils implements TimeFormatterFactory, LifecycleSource, EscapeUtil, StateMonitor.Listener {
    /**
     * Stays null if the lookup in setFrame failed; setFrameFetched stops it being retried.
     */
    public static Method setFrameMethod;
    public static boolean setFrameFetched;
    /**
     * Stays null if the lookup in setVisibility failed; viewFlagsFetched stops it being retried.
     */
    public static Field viewFlagsField;
    public static boolean viewFlagsFetched;
    public static String[] interpolatorNames = {"standard", "accelerate", "decelerate", "linear"};
    public static final ViewUtils INSTANCE;

    /**
     * Returns "" for a null context, null resources or an unknown name, because getIdentifier
     * returns 0 when nothing matches. The package searched is the one that owns the app icon when
     * the icon id is positive; otherwise it is the context's package name.
     */
    public static String getStringByName(Context context, String name) {
        if (context == null || context.getResources() == null) {
            return "";
        }
        Resources resources = context.getResources();
        int icon = context.getApplicationContext().getApplicationInfo().icon;
        int identifier = resources.getIdentifier(name, "string", icon > 0 ? context.getResources().getResourcePackageName(icon) : context.getPackageName());
        return identifier > 0 ? resources.getString(identifier) : "";
    }

    /**
     * Order matters here. The speech engine is wired before its language is set. The player is
     * configured before its listeners are registered. The four singletons are created before
     * PlayerController.init receives two of them.
     */
    public static void initialize(Context context) {
        SpeechSynthesizer.initialize(context);
        TtsHelper.getInstance().engine = SpeechSynthesizer.InstanceHolder.INSTANCE;
        TtsHelper.getInstance();
        Locale locale = context.getResources().getConfiguration().locale;
        // The language comes from the device's configured locale, normalised before use.
        TtsHelper.getInstance().setLanguage(LanguageUtils.normalize(locale.getLanguage()));
        AudioPlayer player = AudioPlayer.InstanceHolder.INSTANCE;
        // An existing MediaPlayer is reused, so a repeated call does not replace it.
        if (player.mediaPlayer == null) {
            player.mediaPlayer = new MediaPlayer();
        }
        PlayerListener.State preparing = PlayerListener.State.Preparing;
        player.setState(preparing);
        // Wake mode 1 is PowerManager.PARTIAL_WAKE_LOCK, and stream type 3 is
        // AudioManager.STREAM_MUSIC.
        player.mediaPlayer.setWakeMode(context, 1);
        player.mediaPlayer.setAudioStreamType(3);

        int volume = 0;
        // true ^ isMute() is the same as !isMute(), so a muted setting leaves the volume level at
        // 0.
        if (true ^ AppPreferences.instance.isMute()) {
            volume = AppPreferences.instance.getAudioVolume();
        }

        player.setVolumeFromLevel(volume);
        // The player itself receives the prepared, completion and error callbacks.
        player.mediaPlayer.setOnPreparedListener(player);
        player.mediaPlayer.setOnCompletionListener(player);
        player.mediaPlayer.setOnErrorListener(player);
        // Volume and mute events from the route controller are forwarded to the player through
        // these listeners.
        RouteController.getInstance().addListener(VolumeEvent.class, new PlayerVolumeListener(player));
        RouteController.getInstance().addListener(FlagResult.class, new PlayerMuteListener(player));
        player.setState(preparing);
        // Lazily create the shared singletons before handing them to the player controller
        if (ToastHelper.instance == null) {
            synchronized (ToastHelper.class) {
                if (ToastHelper.instance == null) {
                    ToastHelper.instance = new ToastHelper(context);
                }
            }
        }
        if (NotificationSoundPlayer.instance == null) {
            synchronized (NotificationSoundPlayer.class) {
                if (NotificationSoundPlayer.instance == null) {
                    NotificationSoundPlayer.instance = new NotificationSoundPlayer(context);
                }
            }
        }
        // HapticFeedback is built with this ToastHelper, so ToastHelper must be created first.
        ToastHelper toastHelper = ToastHelper.instance;
        if (HapticFeedback.instance == null) {
            synchronized (HapticFeedback.class) {
                if (HapticFeedback.instance == null) {
                    HapticFeedback.instance = new HapticFeedback(toastHelper);
                }
            }
        }
        if (AudioFocusManager.instance == null) {
            synchronized (AudioFocusManager.class) {
                if (AudioFocusManager.instance == null) {
                    AudioFocusManager.instance = new AudioFocusManager(context);
                }
            }
        }
        // Both arguments are non-null here because the blocks above create them when missing.
        PlayerController.init(NotificationSoundPlayer.instance, AudioFocusManager.instance, context);
    }


    /**
     * Calls View's hidden setFrame(int, int, int, int) through reflection. If the method cannot be
     * found, the call quietly does nothing. An IllegalAccessException is ignored. An exception
     * thrown inside setFrame is rethrown as a RuntimeException wrapping its cause.
     */
    public void setFrame(View view, int left, int top, int right, int bottom) {
        if (!setFrameFetched) {
            try {
                Class cls = Integer.TYPE;
                Method declaredMethod = View.class.getDeclaredMethod("setFrame", cls, cls, cls, cls);
                setFrameMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("ViewUtilsBase", "Failed to retrieve setFrame method", e);
            }
            setFrameFetched = true;
        }
        Method method = setFrameMethod;
        if (method != null) {
            try {
                method.invoke(view, Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom));
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }


    @Override
    public void start(LifecycleListener listener) {
        listener.onStart();
    }


    @Override
    public TimeFormatter createTimeFormatter(TimePattern pattern, TimeZone timeZone) {
        return new ZonedTimeFormatter(pattern, timeZone);
    }


    // Prefixes a backslash unless the character is one of the given escape characters
    @Override
    public void escapeChar(String escapeChars, StringBuffer buffer, char next, int position) {
        // Example: with escapeChars ",;", 'a' is written as "\a", while ',' is written as ",".
        if (escapeChars.indexOf(next) < 0) {
            buffer.append("\\");
        }
        buffer.append(next);
    }


    @Override
    public void stop(LifecycleListener listener) {
    }


    static {
        // Created in the static initializer, so INSTANCE is set before any caller can read it.
        ViewUtils myObj = new ViewUtils();
        INSTANCE = myObj;
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Only switching on has an effect; passing false leaves the flag as it was.
        if (enabled) {
            AppFlags.viewUtilsEnabled = true;
        }
    }


    public void logDebug(String message) {
        // Priority 3 is Log.DEBUG, which is below the INFO threshold in isLoggable, so debug
        // messages are dropped.
        if (isLoggable(3)) {
            Log.d("Twitter", message, null);
        }
    }


    public void logError(String message, Throwable error) {
        // Priority 6 is Log.ERROR, which passes the threshold, so errors are always logged.
        if (isLoggable(6)) {
            Log.e("Twitter", message, error);
        }
    }


    // Only INFO and higher priorities are logged
    public boolean isLoggable(int level) {
        return 4 <= level;
    }


    /**
     * Writes the visibility straight into View's private mViewFlags through reflection, without
     * going through View.setVisibility. If the field is missing or access is refused, the call
     * does nothing.
     */
    public void setVisibility(View view, int visibility) {
        if (!viewFlagsFetched) {
            try {
                Field declaredField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException ignored) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ");
            }
            viewFlagsFetched = true;
        }
        Field field = viewFlagsField;
        if (field != null) {
            // -13 is ~0xC, which clears the INVISIBLE (4) and GONE (8) bits before the new value
            // is ORed in. Example: flags 0x18 with visibility 4 gives 0x18 & ~0xC = 0x10, then
            // 0x10 | 4 = 0x14.
            try {
                // Replace the visibility bits of mViewFlags
                field.setInt(view, (field.getInt(view) & -13) | visibility);
            } catch (IllegalAccessException ignored) {
            }
        }
    }


    public void logWarning(String message) {
        // Priority 5 is Log.WARN, which passes the INFO threshold.
        if (isLoggable(5)) {
            Log.w("Twitter", message, null);
        }
    }


}
