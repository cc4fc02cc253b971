/*
 * On each FlagResult event, sets the player's volume: level 0, which the volume curve maps to
 * silence, when the flag is set, otherwise the stored audio volume.
 */
package app.tts;

import app.settings.AppPreferences;
import events2.Callback;
import events2.FlagResult;

public final class PlayerMuteListener implements Callback<FlagResult> {
    public final AudioPlayer player;

    public PlayerMuteListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onEvent(FlagResult result) {
        player.setVolumeFromLevel(
                result.flag ? 0
                        : AppPreferences.instance.getAudioVolume()
        );
    }
}
