/*
 * The destination language is set by writing an empty SQLite file, wrapping it in a DestinationDAO
 * with that language and placing it in a fresh AppDataContainer. setUp keeps the container that
 * was active, and tearDown restores it and removes the stored destination_language preference, so
 * later tests start from the same state. A turn is published as a DirectionsStepResult through
 * RouteController, the main looper is idled, and the one spoken text is compared with
 * HtmlInstructions.makeText for the expected language.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.mtg.codec.LanguageCode;
import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.HtmlInstructions;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import app.tts.SpeechSynthesizer;
import events2.DirectionsStepResult;
import player.AudioTestSupport;

/**
 * A turn on the route (the DirectionsStepResult the navigators publish) is spoken in the language
 * of the chosen destination.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnInstructionTest {

    private AppDataContainer savedContainer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AudioTestSupport.resetPlayers();
        AudioTestSupport.initSpeechAndController(context);
        savedContainer = AppData.getInstance().getContainer();
    }

    @After
    public void tearDown() {
        AppData.getInstance().setContainer(savedContainer);
        AppPreferences.instance.prefs.edit().remove("destination_language").commit();
    }

    private static void chooseDestinationLanguage(String language) {
        Context context = RuntimeEnvironment.getApplication();
        // One file per language, e.g. "destination-de.db"; opening and closing it makes sure the
        // file exists before the DAO opens that path.
        File db = new File(context.getCacheDir(), "destination-" + language + ".db");
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        DestinationDAO destination = new DestinationDAO(db.getPath());
        destination.setLanguage(language);
        AppDataContainer container = new AppDataContainer();
        container.destination = destination;
        AppData.getInstance().setContainer(container);
    }

    /** a left turn at Whitehall */
    private static HtmlInstructions turnLeft() {
        return new HtmlInstructions(2, 48, 0, "Whitehall", null, null, "Turn left onto Whitehall", true);
    }

    private static List<String> spoken() {
        return shadowOf(SpeechSynthesizer.InstanceHolder.instance.tts).getSpokenTextList();
    }

    private static void turn(HtmlInstructions instructions) {
        DirectionsStep step = new DirectionsStep();
        step.setHtmlInstructions(instructions);
        RouteController.getInstance().dispatchEvent(new DirectionsStepResult(step));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turnIsSpokenInTheDestinationLanguage() {
        chooseDestinationLanguage("de");
        String german = turnLeft().makeText(LanguageCode.DE);
        // Without this check, equal German and English texts would let the next assertion pass
        // even if English were spoken.
        assertNotEquals(turnLeft().makeText(LanguageCode.EN), german);

        turn(turnLeft());

        // Exactly one utterance: the turn is spoken once and nothing else is said.
        assertEquals(1, spoken().size());
        assertEquals(german, spoken().get(0));
    }

    @Test
    public void unknownDestinationLanguageFallsBackToEnglish() {
        // "xx" is no known language, so the expected text is the English one.
        chooseDestinationLanguage("xx");

        turn(turnLeft());

        assertEquals(1, spoken().size());
        assertEquals(turnLeft().makeText(LanguageCode.EN), spoken().get(0));
    }

    @Test
    public void unparsedInstructionIsSpokenInEnglish() {
        chooseDestinationLanguage("de");
        HtmlInstructions unparsed = new HtmlInstructions(2, 48, 0, "Whitehall", null, null, "Links abbiegen", false);
        String english = unparsed.makeText(LanguageCode.EN);

        turn(unparsed);

        // When makeText gives no English text for this instruction, the raw "Links abbiegen" is
        // what should be spoken.
        String expected = english != null ? english : "Links abbiegen";
        assertEquals(1, spoken().size());
        assertEquals(expected, spoken().get(0));
    }

    @Test
    public void speechEngineTakesTheDestinationLanguageWhenReady() {
        // The preference is stored before the engine reports ready, because the ready callback is
        // where the language gets applied.
        AppPreferences.instance.setDestinationLanguage("de");
        TextToSpeech tts = SpeechSynthesizer.InstanceHolder.instance.tts;

        // the engine reports that it is ready
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(new Locale("de"), shadowOf(tts).getCurrentLanguage());
        // 0 equals TextToSpeech.SUCCESS, the status passed to onInit above.
        assertEquals(0, SpeechSynthesizer.initStatus);
    }
}
