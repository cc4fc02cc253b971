/*
 * Reacts to the POIs the route reports as pending. For each pending POI that qualifies, its title
 * is queued as a spoken QueueItem. If at least one was queued, one notification sound is played.
 * Visited and removed status comes from the event's status filters, and the repeat and speech
 * settings come from AppPreferences.
 */
package app.player;

import com.cyrotia.audioguide.data.AppData;

import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;
import app.tts.NotificationSoundPlayer;
import events.Callback;
import events2.PendingResult;
import events.RouteEvent;
import player.PlayerQueue;
import player.QueueItem;

public final class PoiNearbyHandler implements Callback {

    public final PlayerController controller;

    public PoiNearbyHandler(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onEvent(RouteEvent event) {
        PendingResult event2 = (PendingResult) event;
        final int playablePois;
        playablePois = event2.pending.size();
        // An empty pending list does nothing.
        if (playablePois>0) {
            boolean found = false;

            for (PoiItem poi: event2.pending) {
                boolean isVisited = !event2.status.passesVisitedFilter(poi);
                poi.getTitle();
                boolean isRemoved = !event2.status.passesRemovedFilter(poi);
                AppPreferences.instance.isRepeatPoiNotification();

                if (event2.status.passesVisitedFilter(poi) && !event2.status.passesRemovedFilter(poi)) {
                    AppPreferences.instance.isRepeatPoiNotification();
                }

                poi.isAutoPlay();
                // A POI qualifies only if all of these hold: it is marked autoPlay, it is not
                // visited, and it is not removed unless repeat notifications are enabled. The app
                // state must also be initialized or the screen off, and journal playback mode must
                // be inactive.
                if (poi.isAutoPlay() && event2.status.passesVisitedFilter(poi)
                        && (event2.status.passesRemovedFilter(poi)
                                || AppPreferences.instance.isRepeatPoiNotification())
                        && (AppState.instance.initialized || !AppState.instance.isScreenOn())
                        && !AppData.getInstance().isJournalPlaybackMode()) {
                    PlayerQueue.getInstance().enqueue(new QueueItem(poi.getTitle()));
                    found = true;
                }

            }
            // The sound plays at most once per event however many titles were queued. It is
            // skipped when the player is silent or speech-always is set.
            if (found) {
                // The controller's player must be a NotificationSoundPlayer here, or the cast
                // throws ClassCastException.
                if (!((NotificationSoundPlayer) controller.player).silent) {
                    if (!AppPreferences.instance.isSpeechAlways())
                        ((NotificationSoundPlayer) controller.player).play();
                }
            }

        }
    }
}
