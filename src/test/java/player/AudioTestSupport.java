package player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.geometry.CircleArea;
import com.cyrotia.mtg.model.mobile.geometry.IArea;
import com.google.gson.Gson;

import app.player.PlayerController;
import app.player.RouteController;
import app.poi.PoiItem;
import app.tts.AudioFocusManager;
import app.tts.NotificationSoundPlayer;
import app.tts.PlaybackQueue;
import app.tts.SpeechSynthesizer;
import app.tts.TtsHelper;

/**
 * Puts the audio singletons back to a fresh start before each test (Robolectric keeps static
 * fields between tests) and wires speech and the player controller the way ViewUtils.initialize
 * does.
 */
public final class AudioTestSupport {

    private AudioTestSupport() {
    }

    public static void resetPlayers() {
        RouteController.instance = null;
        PlayerController.instance = null;
        PlaybackController.instance = null;
        PlayerQueue.instance = null;
        MediaEventDispatcher.instance = null;
        PlaybackQueue.Holder.INSTANCE = new PlaybackQueue();
        PoiPlayer.instance = new PoiPlayer();
        AudioPlayer.instance = new AudioPlayer();
        AudioPlayer.enabled = true;
        AudioPlayer.position = -1;
        TtsHelper.instance = null;
        SpeechSynthesizer.InstanceHolder.instance.tts = null;
        AudioFocusManager.instance = null;
        NotificationSoundPlayer.instance = null;
    }

    /** speech engine, notification sound, focus manager and player controller, as the app sets them up */
    public static void initSpeechAndController(Context context) {
        SpeechSynthesizer.initialize(context);
        TtsHelper.getInstance().engine = SpeechSynthesizer.InstanceHolder.instance;
        NotificationSoundPlayer.instance = new NotificationSoundPlayer(context);
        AudioFocusManager.instance = new AudioFocusManager(context);
        PlayerController.init(NotificationSoundPlayer.instance, AudioFocusManager.instance, context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a POI as the data arrives from the server */
    public static Poi poi(String json) {
        return new Gson().fromJson(json, Poi.class);
    }

    /** gives the POI a circular area, the way the server data describes where a POI is heard */
    public static PoiItem withCircleArea(Poi poi, double lat, double lng, double radius) throws Exception {
        CircleArea area = new CircleArea();
        area.setCenter(new LatLng(lat, lng));
        area.setRadius(radius);
        List<IArea> areas = new ArrayList<>();
        areas.add(area);
        Field field = Poi.class.getDeclaredField("areas");
        field.setAccessible(true);
        field.set(poi, areas);
        return new PoiItem(poi);
    }
}
