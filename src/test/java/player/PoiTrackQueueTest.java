/*
 * Registers two tracks with fixed durations in ShadowMediaPlayer, hooks recorders for prepared and
 * progress events into MediaEventDispatcher, and drives PoiPlayer by advancing the main looper's
 * clock. The first test checks that tracks start in list order, that the second starts only after
 * the first ends, and that progress stays within each track's duration and never goes backwards.
 * The second test checks that a pause freezes the position and that resuming plays the track to
 * its end. Because the shadow's media info is static, it is cleared after each test.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.poi.PoiItem;

/**
 * A POI with two audio tracks: PoiPlayer plays them one after the other through AudioPlayer and
 * MediaEventDispatcher, and the progress ticker reports position and duration while each plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiTrackQueueTest {

    private static final String TRACK_1 = "https://media-host.example/pub/intro.mp3";
    private static final String TRACK_2 = "https://media-host.example/pub/history.mp3";

    /**
     * This list holds data sources in the order the player became ready, one entry for each
     * started track.
     */
    private final List<DataSource> started = new ArrayList<>();
    private final List<int[]> progress = new ArrayList<>();

    /**
     * The data source is read from the current MediaPlayer at the moment it is ready, so each
     * entry names the track being started.
     */
    private final MediaEventDispatcher.PreparedListener startRecorder = new MediaEventDispatcher.PreparedListener() {
        @Override
        public void onReady() {
            started.add(shadowOf(AudioPlayer.instance.player).getDataSource());
        }
    };

    private final MediaEventDispatcher.ProgressListener progressRecorder = new MediaEventDispatcher.ProgressListener() {
        @Override
        public void onProgress(int currentPosition, int duration) {
            progress.add(new int[] {currentPosition, duration});
        }
    };

    @Before
    public void setUp() {
        AudioTestSupport.resetPlayers();
        // In MediaInfo(1000, 0), 1000 is the duration in milliseconds and 0 is the preparation
        // delay, so preparation completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_2), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaEventDispatcher dispatcher = MediaEventDispatcher.getInstance();
        dispatcher.preparedListeners.add(startRecorder);
        // The test creates the progress list when the dispatcher has none, before adding its
        // recorder.
        if (dispatcher.progressListeners == null) {
            dispatcher.progressListeners = new ArrayList<>();
        }
        dispatcher.progressListeners.add(progressRecorder);
    }

    @After
    public void tearDown() {
        // ShadowMediaPlayer keeps the registered media info in static state, which would otherwise
        // carry over into later tests.
        ShadowMediaPlayer.resetStaticState();
    }

    private static void run(long millis) {
        // idleFor advances the looper's fake clock and runs every task that falls due, so playback
        // time passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void twoTracksPlayInOrderAndReportProgress() {
        PoiItem poi = new PoiItem(AudioTestSupport.poi("{\"id\":\"tower\",\"title\":\"Tower\","
                + "\"location\":{\"lat\":51.5081,\"lng\":-0.0759},"
                + "\"audioFiles\":[{\"url\":\"" + TRACK_1 + "\"},{\"url\":\"" + TRACK_2 + "\"}]}"));

        PoiPlayer.instance.playPoi(poi);
        // Ten milliseconds are enough, because preparation has zero delay.
        run(10);
        assertTrue(PoiPlayer.instance.isPlaying());
        assertEquals(1, started.size());
        assertEquals(DataSource.toDataSource(TRACK_1), started.get(0));

        // first track (1 s) ends, the second one is prepared and started
        run(1200);
        // The 1200 milliseconds cover the rest of the 1000 ms first track plus the start of the
        // second, so started grows to 2.
        assertEquals(2, started.size());
        assertEquals(DataSource.toDataSource(TRACK_2), started.get(1));
        assertTrue(PoiPlayer.instance.isPlaying());

        // second track (2 s) ends: nothing more to play
        run(2500);
        // After another 2500 ms, past the 2000 ms of track 2, no third start happens and the
        // player reports free.
        assertEquals(2, started.size());
        assertTrue(PoiPlayer.instance.isFree());
        assertFalse(AudioPlayer.instance.isPlaying());

        // progress came for both tracks, with each track's own duration, and moved forward
        int lastFirst = -1;
        int lastSecond = -1;
        for (int[] p : progress) {
            // Each sample must lie between 0 and its duration. Samples are told apart by duration:
            // 1000 means track 1 and 2000 means track 2.
            assertTrue(p[0] >= 0 && p[0] <= p[1]);
            if (p[1] == 1000) {
                assertTrue(p[0] >= lastFirst);
                lastFirst = p[0];
            } else {
                assertEquals(2000, p[1]);
                assertTrue(p[0] >= lastSecond);
                lastSecond = p[0];
            }
        }
        // Requiring a value above 0 shows that the ticker ran while each track played, not only at
        // its start.
        assertTrue("no progress for track 1", lastFirst > 0);
        assertTrue("no progress for track 2", lastSecond > 0);
    }

    @Test
    public void pauseKeepsThePositionAndResumeGoesOnFromIt() {
        PoiItem poi = new PoiItem(AudioTestSupport.poi("{\"id\":\"tower\",\"title\":\"Tower\","
                + "\"location\":{\"lat\":51.5081,\"lng\":-0.0759},"
                + "\"audioFiles\":[{\"url\":\"" + TRACK_2 + "\"}]}"));

        PoiPlayer.instance.playPoi(poi);
        run(600);
        PoiPlayer.instance.togglePauseOrPlay();
        assertTrue(PoiPlayer.instance.isPaused());
        // The pause stores the position in the static AudioPlayer.position. After 600 ms of
        // playing it must be at least 500.
        int paused = AudioPlayer.position;
        assertTrue(paused >= 500);

        // time passes while paused: the position stays
        run(3000);
        assertTrue(PoiPlayer.instance.isPaused());
        // The 3000 ms wait exceeds the 2000 ms track, so a player that kept going would have
        // finished. The unchanged position shows it was held.
        assertEquals(paused, AudioPlayer.instance.player.getCurrentPosition());

        PoiPlayer.instance.togglePauseOrPlay();
        assertTrue(PoiPlayer.instance.isPlaying());
        // Two seconds after resuming cover what is left of the 2000 ms track from the saved point,
        // so playback ends and the player is free.
        run(2000);
        assertTrue(PoiPlayer.instance.isFree());
    }
}
