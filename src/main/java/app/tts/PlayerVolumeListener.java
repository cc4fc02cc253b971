/*
 * On each VolumeEvent, reapplies the stored audio volume to the player; only the preference is
 * read, not the event's contents.
 */
package app.tts;

import app.settings.AppPreferences;
import events2.Callback;
import events2.VolumeEvent;

public final class PlayerVolumeListener implements Callback<VolumeEvent> {
    public final AudioPlayer player;

    public PlayerVolumeListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onEvent(VolumeEvent event) {
        player.setVolumeFromLevel(
                AppPreferences.instance.getAudioVolume()
        );
    }
}
