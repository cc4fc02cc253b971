/*
 * Resets the audio singletons, wires speech and the player controller on the Robolectric
 * application, and records every progress percentage from PlaybackQueue. Playing a POI with an
 * empty audioFiles list speaks its body sentence by sentence through the shadowed TextToSpeech.
 * The main looper has to be idled for the queued speech and its callbacks to run. The tests check
 * the spoken order, the progress values, and that a pause mid-sentence resumes by repeating that
 * sentence.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.poi.PoiItem;
import app.tts.PlaybackQueue;
import app.tts.ProgressListener2;
import app.tts.SpeechSynthesizer;

/**
 * A POI without audio files is read out by TTS: its text is split into sentences, spoken one
 * after the other through PlaybackQueue, with progress in percent.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiTextQueueTest {

    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset comes first so that state an earlier test left in static fields does not leak in.
        // Initialisation then creates the engine that spokenSentences reads.
        AudioTestSupport.resetPlayers();
        AudioTestSupport.initSpeechAndController(RuntimeEnvironment.getApplication());
        // The listener is added to the fresh queue instance created by the reset, so progress
        // holds only this test's values.
        PlaybackQueue.Holder.INSTANCE.listeners.add(new ProgressListener2() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
    }

    private static List<String> spokenSentences() {
        List<String> sentences = new ArrayList<>();
        // Blank entries are dropped and the rest trimmed, so only real sentences are compared.
        for (String text : shadowOf(SpeechSynthesizer.InstanceHolder.instance.tts).getSpokenTextList()) {
            if (!text.trim().isEmpty()) {
                sentences.add(text.trim());
            }
        }
        return sentences;
    }

    @Test
    public void sentencesAreSpokenInOrderWithProgress() {
        PoiItem poi = new PoiItem(AudioTestSupport.poi("{\"id\":\"abbey\",\"title\":\"Abbey\","
                + "\"body\":\"The abbey is old. Kings are crowned here.\","
                + "\"location\":{\"lat\":51.4993,\"lng\":-0.1273},\"audioFiles\":[]}"));

        PoiPlayer.instance.playPoi(poi);
        shadowOf(Looper.getMainLooper()).idle();

        // The body is split at the periods, and the periods are not part of the spoken text.
        assertEquals(Arrays.asList("The abbey is old", "Kings are crowned here"), spokenSentences());
        // With two sentences, progress is 0 at the start, 50 after the first sentence and 100
        // after the second, that is finished sentences times 100 divided by the sentence count.
        assertEquals(Arrays.asList(0, 50, 100), progress);
        assertTrue(PoiPlayer.instance.isFree());
    }

    @Test
    public void pausedTextGoesOnFromTheInterruptedSentence() {
        PoiItem poi = new PoiItem(AudioTestSupport.poi("{\"id\":\"abbey\",\"title\":\"Abbey\","
                + "\"body\":\"The abbey is old. Kings are crowned here. Poets rest here.\","
                + "\"location\":{\"lat\":51.4993,\"lng\":-0.1273},\"audioFiles\":[]}"));

        PoiPlayer.instance.playPoi(poi);
        // pause before the engine reports the first sentence as done
        PoiPlayer.instance.togglePauseOrPlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PoiPlayer.instance.isPaused());
        // Only the first sentence reached the engine before the pause. The next one waits for the
        // done callback, which runs only when the looper is idled.
        assertEquals(Arrays.asList("The abbey is old"), spokenSentences());

        PoiPlayer.instance.togglePauseOrPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // the interrupted sentence is read again from its start
        assertEquals(Arrays.asList("The abbey is old", "The abbey is old", "Kings are crowned here", "Poets rest here"),
                spokenSentences());
        // Only the last value is checked, because the pause and the repeated sentence add entries
        // on the way. It must still end at 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(PoiPlayer.instance.isFree());
    }
}
