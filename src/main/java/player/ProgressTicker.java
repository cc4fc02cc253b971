/*
 * Self-rescheduling Runnable that AudioPlayer.resume posts 250 ms ahead. Each run reschedules
 * itself only while AudioPlayer reports playing, so the ticks stop once playback pauses or ends.
 */
package player;

import android.media.MediaPlayer;
import android.os.Handler;

import java.util.ArrayList;

// Periodically reports playback position and duration to the progress listeners
public final class ProgressTicker implements Runnable {

    public Handler handler = new Handler();

    @Override
    public void run() {
        try {
            if (AudioPlayer.instance.isPlaying()) {
                ArrayList<MediaEventDispatcher.ProgressListener> l =
                        MediaEventDispatcher.getInstance().progressListeners;
                if (l != null) {
                    for (MediaEventDispatcher.ProgressListener listener2 : l) {
                        AudioPlayer mp = AudioPlayer.instance;
                        MediaPlayer player = mp.player;
                        // Position falls back to 0 while AudioPlayer is disabled, and duration
                        // falls back to 0 only when there is no player.
                        listener2.onProgress(AudioPlayer.enabled
                                && player != null ? player.getCurrentPosition() : 0,
                                mp.player != null ? mp.player.getDuration() : 0);
                    }
                }
                handler.postDelayed(this, 250);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
