/*
 * The POI is put into the shared user POI list before the route starts, so the locator indexes it,
 * and tearDown takes it out again because AppData is a singleton used by the other tests. Each
 * test feeds a fix to RouteController.onLocation and idles the main looper so posted work runs. It
 * then checks the texts recorded by the shadow text-to-speech engine and the engine's POI
 * registry.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.cyrotia.audioguide.data.AppData;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.poi.PoiItem;
import app.tts.SpeechSynthesizer;
import player.AudioTestSupport;
import player.PlayerQueue;
import player.PoiPlayer;

/**
 * A location fix, fed to RouteController the way LocationTracker feeds its listeners, inside the
 * area of an auto-play POI makes the app say the POI's name; a fix far away says nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyPoiAnnouncementTest {

    /**
     * Centre of both the POI's location and its circle area.
     */
    private static final double LAT = 51.5007;
    private static final double LNG = -0.1246;

    private PoiItem bigBen;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioTestSupport.resetPlayers();
        // walking with the phone in the pocket
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The circle has radius 30 around the POI's own coordinates and autoPlay is on, which is
        // what makes the POI speak.
        bigBen = AudioTestSupport.withCircleArea(AudioTestSupport.poi("{\"id\":\"bigben\",\"title\":\"Big Ben\","
                + "\"autoPlay\":true,\"location\":{\"lat\":" + LAT + ",\"lng\":" + LNG + "}}"), LAT, LNG, 30);
        AppData.getInstance().getUserPOIsPlusTemporal().add(bigBen);
        AudioTestSupport.initSpeechAndController(context);
        RouteController.getInstance().startRoute(null);
    }

    @After
    public void tearDown() {
        AppData.getInstance().getUserPOIsPlusTemporal().remove(bigBen);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * The list grows over the whole test, so it holds every text spoken since setUp.
     */
    private static List<String> spoken() {
        return shadowOf(SpeechSynthesizer.InstanceHolder.instance.tts).getSpokenTextList();
    }

    @Test
    public void fixInsideThePoiAreaAnnouncesThePoi() {
        // An offset of 0.00002° is about 2.2 m north and 1.4 m east at this latitude, so this fix
        // lies a few metres from the centre.
        RouteController.getInstance().onLocation(fix(LAT + 0.00002, LNG + 0.00002), true);
        // Without idling, the announcement posted to the main thread would not have run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(spoken().toString(), spoken().contains("Big Ben"));
        // the POI is now registered as nearby, the announcement is done and the player is free again
        assertTrue(RouteController.getInstance().engine.poiRegistry.poisById.containsKey("bigben"));
        assertTrue(PlayerQueue.getInstance().pending.isEmpty());
        assertTrue(PoiPlayer.instance.isFree());
    }

    @Test
    public void secondFixInTheSameAreaDoesNotRepeatTheAnnouncement() {
        RouteController.getInstance().onLocation(fix(LAT + 0.00002, LNG + 0.00002), true);
        shadowOf(Looper.getMainLooper()).idle();
        // This second fix is about 2.2 m south of the centre, still inside the same area, so the
        // POI is already registered and must not be spoken again.
        RouteController.getInstance().onLocation(fix(LAT - 0.00002, LNG), true);
        shadowOf(Looper.getMainLooper()).idle();

        // Counting exact matches over the whole list shows that the first fix produced one
        // announcement and the second none.
        int count = 0;
        for (String text : spoken()) {
            if (text.equals("Big Ben")) {
                count++;
            }
        }
        assertEquals(1, count);
    }

    @Test
    public void fixFarFromThePoiSaysNothing() {
        // about 2 km north
        RouteController.getInstance().onLocation(fix(LAT + 0.018, LNG), true);
        // 0.018° of latitude is about 2 km, far outside the radius of 30.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(spoken().contains("Big Ben"));
        assertFalse(RouteController.getInstance().engine.poiRegistry.poisById.containsKey("bigben"));
    }

    @Test
    public void poiWithoutAutoPlayIsRegisteredButNotAnnounced() throws Exception {
        PoiItem gallery = AudioTestSupport.withCircleArea(AudioTestSupport.poi("{\"id\":\"gallery\",\"title\":\"Gallery\","
                + "\"autoPlay\":false,\"location\":{\"lat\":51.5089,\"lng\":-0.1283}}"), 51.5089, -0.1283, 30);
        AppData.getInstance().getUserPOIsPlusTemporal().add(gallery);
        try {
            // the locator indexes the POIs when the route starts
            RouteController.getInstance().startRoute(null);
            // The fix is exactly at the gallery's centre, so only autoPlay=false keeps it silent.
            RouteController.getInstance().onLocation(fix(51.5089, -0.1283), true);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(RouteController.getInstance().engine.poiRegistry.poisById.containsKey("gallery"));
            assertFalse(spoken().contains("Gallery"));
        } finally {
            // The finally block removes the gallery even when an assertion fails, so it cannot
            // leak into other tests.
            AppData.getInstance().getUserPOIsPlusTemporal().remove(gallery);
        }
    }
}
