/*
 * Each POI has one audio file, and setUp registers media info for its URL so the shadow
 * MediaPlayer can load it. The test chooses one POI, then another, and checks what the shared
 * AudioPlayer loaded and which POI PlaybackController holds as current. It then presses play and
 * advances the main looper past the track's end to see the player freed. tearDown removes both
 * POIs and resets the shadow player's static media info, so neither leaks into later tests.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrotia.audioguide.data.AppData;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.poi.PoiItem;
import player.AudioPlayer;
import player.AudioTestSupport;
import player.PlaybackController;
import player.PoiPlayer;

/**
 * A POI chosen on a screen (PlayerController.playPoi) goes through PlayerQueue and
 * PlaybackController to PoiPlayer: it is loaded and waits for the play button; choosing another
 * POI replaces it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerQueueTest {

    private static final String TRACK_A = "https://media-host.example/pub/abbey.mp3";
    private static final String TRACK_B = "https://media-host.example/pub/bridge.mp3";

    private PoiItem abbey;
    private PoiItem bridge;

    @Before
    public void setUp() {
        AudioTestSupport.resetPlayers();
        AudioTestSupport.initSpeechAndController(RuntimeEnvironment.getApplication());
        // MediaInfo(1000, 0): a track 1000 ms long with no preparation delay, so loading completes
        // as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_A), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_B), new ShadowMediaPlayer.MediaInfo(1000, 0));
        abbey = new PoiItem(AudioTestSupport.poi("{\"id\":\"abbey\",\"title\":\"Abbey\","
                + "\"location\":{\"lat\":51.4993,\"lng\":-0.1273},\"audioFiles\":[{\"url\":\"" + TRACK_A + "\"}]}"));
        bridge = new PoiItem(AudioTestSupport.poi("{\"id\":\"bridge\",\"title\":\"Bridge\","
                + "\"location\":{\"lat\":51.5055,\"lng\":-0.0754},\"audioFiles\":[{\"url\":\"" + TRACK_B + "\"}]}"));
        AppData.getInstance().getUserPOIsPlusTemporal().add(abbey);
        AppData.getInstance().getUserPOIsPlusTemporal().add(bridge);
    }

    @After
    public void tearDown() {
        AppData.getInstance().getUserPOIsPlusTemporal().remove(abbey);
        AppData.getInstance().getUserPOIsPlusTemporal().remove(bridge);
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * The data source the shadow recorded for the player instance currently held by AudioPlayer.
     */
    private static DataSource loaded() {
        return shadowOf(AudioPlayer.instance.player).getDataSource();
    }

    @Test
    public void chosenPoiIsLoadedAndAnotherChoiceReplacesIt() {
        PlayerController.instance.playPoi("abbey");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DataSource.toDataSource(TRACK_A), loaded());
        // Choosing a POI only loads its track; it stays paused until play is pressed.
        assertTrue(PoiPlayer.instance.isPaused());
        assertEquals("abbey", PlaybackController.getInstance().current.poi.getId());

        PlayerController.instance.playPoi("bridge");
        shadowOf(Looper.getMainLooper()).idle();

        // The second choice replaces the first one's track on the same player rather than queueing
        // behind it.
        assertEquals(DataSource.toDataSource(TRACK_B), loaded());
        assertEquals("bridge", PlaybackController.getInstance().current.poi.getId());

        // the play button
        PoiPlayer.instance.togglePauseOrPlay();
        assertTrue(AudioPlayer.instance.isPlaying());
        // 1500 ms goes past the 1000 ms track length, so the shadow player reaches completion
        // during this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(PoiPlayer.instance.isFree());
        // Completion clears the current item, so nothing is left waiting after the track ends.
        assertNull(PlaybackController.getInstance().current);
    }
}
