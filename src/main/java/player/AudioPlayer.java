/*
 * Wraps one MediaPlayer that PoiPlayer uses to play one track at a time. prepare replaces the
 * player and clears enabled. MediaEventDispatcher then calls PoiPlayer.onReady, which sets enabled
 * again and calls resume or pause. The static position carries the resume point across a pause and
 * the next resume.
 */
package player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.state.AppState;

import com.cyrotia.audioguide.data.AppData;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Media playback handler
 */
public final class AudioPlayer {

    public static AudioPlayer instance = new AudioPlayer();
    public static boolean enabled = true;
    public static int position = -1;
    public MediaPlayer player;

    public void resume() {
        if (position < 0) {
            position = 0;
        }
        if (enabled) {
            if (!isPlaying()) {
                if (player != null) {
                    player.seekTo(position);
                    // start track progress ticker
                    ProgressTicker t = MediaEventDispatcher.getInstance().progressTicker;
                    // The ticker keeps posting itself only while isPlaying is true, so each resume
                    // has to post it again.
                    t.handler.postDelayed(t, 250);
                    player.start();
                }
            }
        }
    }

    public boolean isPlaying() {
        if (enabled) {
            if (player != null && player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            position = player.getCurrentPosition();
        }
    }

    public void prepare(String filename) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Until PoiPlayer.onReady sets it again, isPlaying reports false and resume does nothing.
        enabled = false;
        if (player != null) {
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        position = 0;
        FileDescriptor archiveDescriptor = AppData.getInstance().getAudioResourceAssetDescriptor(filename);
        if (archiveDescriptor != null) {
            player.setDataSource(archiveDescriptor);
        } else {
            // With no local asset and no usable connection this returns early, leaving a player
            // that has no source and enabled still false.
            if (!AppState.isConnectionUsable()) {
                return;
            }
            // Names starting with http are used as full URLs; any other name is appended to a
            // fixed base URL.
            if (filename.startsWith("http")) {
                player.setDataSource(filename);
            } else {
                player.setDataSource("https://media-host.example/pub/" + filename);
            }
        }
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(MediaEventDispatcher.getInstance());
        player.setOnCompletionListener(MediaEventDispatcher.getInstance());
        player.prepareAsync(); // prepare async to not block main thread
    }
}
