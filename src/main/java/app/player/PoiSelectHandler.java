/*
 * Makes a TextResult's text, read as a POI id, the current POI of PoiPlayer, then toggles pause or
 * play. A null or empty text keeps the current POI.
 */
package app.player;

import com.cyrotia.audioguide.data.AppData;

import events.Callback;
import events.RouteEvent;
import events2.TextResult;
import player.PoiPlayer;

public final class PoiSelectHandler implements Callback {

    @Override
    public final void onEvent(RouteEvent event) {
        TextResult event2 = (TextResult) event;
        if (event2.text != null && !event2.text.isEmpty()) {
            PoiPlayer.instance.currentPoi = AppData.getInstance().getPoiById(event2.text);
        }
        PoiPlayer.instance.togglePauseOrPlay();
    }
}
