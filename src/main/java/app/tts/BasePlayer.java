/*
 * Holds the shared playback state, starting at Preparing, and the listeners told of changes. Any
 * message sent to dispatcher calls onStateChanged on every listener with the message's object and
 * the state as it is when the message is handled.
 */
package app.tts;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import app.audio.PlaybackEvent;

public abstract class BasePlayer implements Player {
    public PlayerListener.State state = PlayerListener.State.Preparing;
    public ArrayList<PlayerListener> listeners;
    public Handler dispatcher;

    public BasePlayer() {
        listeners = new ArrayList<>();
        dispatcher = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (listeners != null) {
                    // Iterates over an array copy, so a listener that adds or removes listeners
                    // during the call does not disturb the loop.
                    Object[] largeArray = listeners.toArray();
                    for (int i = 0; i < largeArray.length; i++) {
                        ((PlayerListener) largeArray[i]).onStateChanged((PlaybackEvent) msg.obj, state);
                    }
                }
            }
        };
    }

    @Override
    public boolean isPlaying() {
        return state.equals(PlayerListener.State.Playing);
    }

    @Override
    public boolean isPaused() {
        return state.equals(PlayerListener.State.Paused);
    }

}
