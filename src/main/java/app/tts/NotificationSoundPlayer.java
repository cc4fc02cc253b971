/*
 * Plays the notification sound once per play call, each time on a new MediaPlayer that releases
 * itself when done. Nothing plays while silent is set; it starts from the stored mute setting and
 * then follows every FlagResult event. Volume and sound come from preferences.
 */
package app.tts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import app.player.RouteController;
import app.settings.AppPreferences;
import events2.Callback;
import events2.FlagResult;

public final class NotificationSoundPlayer implements Playable, MediaPlayer.OnCompletionListener {
    public static volatile NotificationSoundPlayer instance;
    public Context context;
    public boolean silent = false;

    public NotificationSoundPlayer(Context context) {
        this.context = context;

        silent = AppPreferences.instance.isMute();

        RouteController.getInstance().addListener(FlagResult.class, new Callback<FlagResult>() {
            @Override
            public void onEvent(FlagResult result) {
                silent = result.flag;
            }
        });
    }

    @Override
    public void play() {
        if (silent) {
            return;
        }

        MediaPlayer mp = new MediaPlayer();
        // Keeps the CPU awake while the sound plays.
        mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

        int volume = AppPreferences.instance.prefs.getInt("notification_volume", 100);
        // Same logarithmic curve as AudioPlayer: a stored level of 90 gives 0.5.
        double val = 1 - (Math.log(100 - volume) / Math.log(100.));
        mp.setVolume((float) val, (float) val);

        mp.setOnCompletionListener(this);
        try {
            final String URI_SOUND = AppPreferences.instance.prefs.getString("notification_type", "default_notification");
            // The stored value is either the marker for the system default notification tone or a
            // URI string to parse.
            if (URI_SOUND.equals("default_notification")) {
                mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                mp.setDataSource(context, Uri.parse(URI_SOUND));
            }

            // The prepare is synchronous, so start can follow directly.
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each play builds its own MediaPlayer, so each one is released here when its sound ends.
        mp.release();
    }
}
