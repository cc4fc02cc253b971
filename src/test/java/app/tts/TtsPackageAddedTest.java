/*
 * Checks that a package-added broadcast replaces the speech synthesizer's TextToSpeech engine for
 * the speech package and leaves it alone for an unrelated one. setUp resets the players, builds
 * speech and the controller, then puts a container into the AppData singleton whose destination
 * sits on an empty SQLite file with language "de". The previous container is saved first so
 * tearDown can restore it. Each test reads the engine from the synthesizer's holder before and
 * after calling the receiver's onReceive directly.
 */
package app.tts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.json.AppDataContainer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.state.AppState;
import player.AudioTestSupport;

/**
 * Installing the Google TTS package while a destination is open makes the app rebuild its speech
 * engine on that package (AppState.PackageAddedReceiver, SpeechSynthesizer.initialize).
 */
@RunWith(RobolectricTestRunner.class)
public class TtsPackageAddedTest {

    private AppDataContainer savedContainer;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AudioTestSupport.resetPlayers();
        AudioTestSupport.initSpeechAndController(context);
        // Saved before it is replaced, because AppData is a process-wide singleton that would
        // otherwise carry this test's container into later tests.
        savedContainer = AppData.getInstance().getContainer();
        File db = new File(context.getCacheDir(), "destination-tts.db");
        // Opening and closing creates the empty database file, so DestinationDAO is given a path
        // that exists.
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        DestinationDAO destination = new DestinationDAO(db.getPath());
        destination.setLanguage("de");
        AppDataContainer container = new AppDataContainer();
        container.destination = destination;
        AppData.getInstance().setContainer(container);
    }

    @After
    public void tearDown() {
        AppData.getInstance().setContainer(savedContainer);
    }

    @Test
    public void installedTtsPackageRebuildsTheEngine() {
        // Built in setUp by initSpeechAndController; it must be non-null for the identity checks
        // below to mean anything.
        TextToSpeech before = SpeechSynthesizer.InstanceHolder.instance.tts;
        assertNotNull(before);

        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        // The package is made present in the shadow package manager as well as named in the
        // broadcast.
        shadowOf(context.getPackageManager()).installPackage(tts);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.google.android.tts"));
        // onReceive is called directly, skipping broadcast delivery; the assertions follow with no
        // looper idle.
        AppState.instance.packageReceiver.onReceive(context, added);

        TextToSpeech after = SpeechSynthesizer.InstanceHolder.instance.tts;
        assertNotSame(before, after);
        // The replaced engine must have been shut down, not just dropped.
        assertTrue(shadowOf(before).isShutdown());
        // The new engine reports its initialisation back to the synthesizer instance itself.
        assertSame(SpeechSynthesizer.InstanceHolder.instance, shadowOf(after).getOnInitListener());
    }

    @Test
    public void withoutTheTtsPackageTheEngineIsKept() {
        TextToSpeech before = SpeechSynthesizer.InstanceHolder.instance.tts;

        // This package is neither the speech package nor installed, so the engine read before must
        // still be the same object.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.game"));
        AppState.instance.packageReceiver.onReceive(context, added);

        assertSame(before, SpeechSynthesizer.InstanceHolder.instance.tts);
    }
}
