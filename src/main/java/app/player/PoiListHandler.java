/*
 * Handles reaching a waypoint. Each POI id of the waypoint is resolved through AppData, and the
 * entries to queue are built from them. Outside free mode it queues an announcement naming the
 * POIs, then the POI entries themselves, and sets the controller's autoPlay flag. In free mode
 * only POIs marked autoPlay become entries, and none of them are queued by this code. Unknown ids
 * are logged and skipped.
 */
package app.player;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;

import app.poi.PoiItem;
import events.Callback;
import events.RouteEvent;
import events2.RouteModeResult.RouteMode;
import events2.WaypointResult;
import logging.Logger;
import player.PlayerQueue;
import player.QueueEntry;
import util.JUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class PoiListHandler implements Callback {

    public final PlayerController controller;

    public PoiListHandler(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onEvent(RouteEvent event) {
        WaypointResult event2 = (WaypointResult) event;

        List<QueueEntry> poiEntries;
        StringBuffer sbPoi = new StringBuffer();

        // A waypoint with no POIs ends the handler at once; nothing is announced or queued.
        if (!event2.waypoint.getPois().isEmpty()) {
            final int size;
            // size counts ids, not resolved POIs. With two ids where one is unknown, the plural
            // text still applies but names a single title.
            size = event2.waypoint.getPois().size();
            if (size>0) {
                Iterator<String> poiIterator = event2.waypoint.getPois().iterator();
                poiEntries = new LinkedList<QueueEntry>();
                while (poiIterator.hasNext()) {
                    String pid = poiIterator.next();
                    // getPoiById may return null for an id missing from the app data, which is
                    // logged below.
                    PoiItem poi = AppData.getInstance().getPoiById(pid);
                    if (poi!=null) {
                        sbPoi.append(poi.getTitle());
                        //append comma if any more exists
                        if (poiIterator.hasNext()) {sbPoi.append(",");}
                        QueueEntry entry = null;
                        CharSequence t = poi.getTitle();
                        // In free mode only POIs marked autoPlay become entries; in any other mode
                        // every resolved POI does.
                        if (RouteController.getInstance().getProgress() == RouteMode.free) {
                            if (poi.isAutoPlay()) {
                                entry = new QueueEntry(poi);
                            }
                        } else {
                            entry = new QueueEntry(poi);
                        }

                        if (entry!=null) {
                            poiEntries.add(entry);
                        }
                    } else {
                        Logger.warn("PlayerController","poi with id="+pid+" has no detaled data!");
                    }
                }
                // The announcement and the queueing both happen only outside free mode.
                if (RouteController.getInstance().getProgress() != RouteMode.free) {
                    String poiText;
                    // Exactly one id picks the singular nearPOI format; two or more pick nearPOIs.
                    // Both receive the comma-separated titles as their format argument.
                    if (size == 1) {
                        poiText = String.format(PlayerController.getLocalizedString(
                                controller, R.string.nearPOI), sbPoi);
                    } else { //for 2 and more use plural
                        poiText = String.format(PlayerController.getLocalizedString(controller, R.string.nearPOIs), sbPoi);
                    }
                    //announce the nearby POIs, then queue the POIs themselves
                    QueueEntry entry = new QueueEntry(poiText);
                    // The announcement goes through addEntry ahead of the POI entries, so it is
                    // spoken before them.
                    PlayerQueue.getInstance().addEntry(entry);
                    PlayerQueue queue = PlayerQueue.getInstance();
                    List<Object> ttsItems = Arrays.asList(poiEntries.toArray());
                    int logLevel = JUtils.logLevel;
                    //read the TTS text of each entry, logging entries that cannot provide it
                    if (ttsItems != null && ttsItems.size() != 0) {
                        ttsItems.size();
                        ttsItems.get(0).toString();
                        // For each entry, getTtsText is looked up and called by reflection. A
                        // missing method or a failed call is logged under JUtils and the loop
                        // continues.
                        for (Object item : ttsItems) {
                            Method method = null;
                            try {
                                method = item.getClass().getMethod("getTtsText", (Class<?>[]) null);
                                if (method != null) {
                                    String failure = "failed to call object's " + "getTtsText" + " method";
                                    try {
                                        String ttsText = (String) method.invoke(item, (Object[]) null);
                                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                        Logger.error("JUtils", failure, e);
                                    }
                                }
                            } catch (NoSuchMethodException e) {
                                Logger.error("JUtils", "object of the class " + item.getClass().getName() + " has no getTtsText method", e);
                            }
                        }
                    }
                    // Entries go straight into the queue list; the state listeners are notified only when
                    // addAll changed it, that is, when poiEntries was not empty.
                    if (queue.entries.addAll(poiEntries)) {
                        queue.notifyStateListeners();
                    }
                    // PlaybackStateListener clears this flag again once the queue finishes before
                    // the route's end.
                    controller.autoPlay = true;
                }
            }
        }
    }
}
