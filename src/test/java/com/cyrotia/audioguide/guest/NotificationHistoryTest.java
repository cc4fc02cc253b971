package com.cyrotia.audioguide.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.health.BackendCalls;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoNotificationsHistoryActivity;
import com.cyrotia.model.Notification;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import stubs.backend.BackendServer;

/**
 * Notification history (jobs, hotel guest area II): the history screen lists the hotels' notifications
 * grouped by hotel, a title row per hotel followed by that hotel's notifications, newest first; tapping a
 * hotel's title folds its notifications; the first open fetches the notifications of the hotels the guest
 * follows from the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {

    /** The hotel partner of the backend stand-in's data set, with one notification ("n_welcome"). */
    private static final String HARBOUR = "5c7e5bae9008df6139111d01";
    private static final String LODGE = "lake-lodge";

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        JsonObject phone = BackendCalls.registerPhone("history-phone-1");
        String token = phone.get("token").getAsString();
        HotelInfoPreferences.storeToken(token);
        HotelInfoPreferences.storeUserId(phone.get("userId").getAsString());
        // the phone follows the Harbour Hotel's notifications
        BackendCalls.post("/rest/notifications/registerdevice",
                "{\"deviceToken\":\"push-history-1\",\"ownerId\":\"" + HARBOUR + "\",\"language\":\"en\"}", token);
        // two pushes of another hotel came in earlier, before the Harbour Hotel's notification was sent
        // (the screen fetches only what is newer than the newest stored)
        FirebaseService.saveNotificationHistory(push("lodge-1", LODGE, "Lake Lodge", 1765000000000L));
        FirebaseService.saveNotificationHistory(push("lodge-2", LODGE, "Lake Lodge", 1765500000000L));
    }

    @Test
    public void historyIsGroupedByHotel() throws Exception {
        HotelInfoNotificationsHistoryActivity screen = open();

        Map<String, List<String>> groups = groups(screen.notifications);
        assertTrue(groups.toString(), groups.containsKey(LODGE));
        // newest first within the hotel
        assertEquals(groups.toString(), "[lodge-2, lodge-1]", groups.get(LODGE).toString());
    }

    @Test
    public void notificationsFetchedFromTheBackendAreListedUnderTheirHotel() throws Exception {
        // the backend holds the Harbour Hotel's notification for this guest, in the app's language
        JsonObject held = BackendCalls.post("/rest/notifications/getall", "{\"language\":\""
                + AppPreferences.instance.getCurrentLanguage() + "\",\"timestampFrom\":0}", HotelInfoPreferences.getToken());
        assertTrue(held.toString(), held.toString().contains("n_welcome"));

        HotelInfoNotificationsHistoryActivity screen = open();

        Map<String, List<String>> groups = groups(screen.notifications);
        assertTrue(groups.toString(), groups.containsKey(HARBOUR));
        assertEquals(groups.toString(), "[n_welcome]", groups.get(HARBOUR).toString());
        assertEquals(2, groups.size());
    }

    @Test
    public void tappingAHotelsTitleFoldsOnlyThatHotelsNotifications() throws Exception {
        HotelInfoNotificationsHistoryActivity screen = open();
        List<NotificationHistoryData> lodge = new ArrayList<>();
        List<NotificationHistoryData> others = new ArrayList<>();
        for (Object o : screen.notifications) {
            NotificationHistoryData row = (NotificationHistoryData) o;
            if (row.getGuiViewType() == 0) {
                (LODGE.equals(row.getOwnerId()) ? lodge : others).add(row);
                // the history opens with every hotel's notifications shown
                assertTrue(row.getId(), row.isExpanded());
            }
        }
        assertEquals(2, lodge.size());

        // the adapter's tag of the Lake Lodge's title row: view type, owner, month, id
        screen.onViewTextChosen(null, "2:" + LODGE + ":0:title");

        for (NotificationHistoryData row : lodge) {
            assertFalse(row.getId(), row.isExpanded());
        }
        for (NotificationHistoryData row : others) {
            assertTrue(row.getId(), row.isExpanded());
        }
    }

    private static HotelInfoNotificationsHistoryActivity open() throws Exception {
        final HotelInfoNotificationsHistoryActivity screen =
                Robolectric.buildActivity(HotelInfoNotificationsHistoryActivity.class).setup().get();
        BackendCalls.runUntil(() -> screen.findViewById(R.id.listLL).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listLL).getVisibility());
        assertTrue(screen.responseReceived);
        return screen;
    }

    /**
     * The rows as the screen's adapter shows them (NotificationHistoryAdapter): a title row (view type 2)
     * starts each hotel's group, and every notification row (view type 0) after it must belong to that
     * hotel; a type 1 row is the list's hidden header.
     */
    private static Map<String, List<String>> groups(List<?> rows) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        String owner = null;
        for (Object o : rows) {
            NotificationHistoryData row = (NotificationHistoryData) o;
            if (row.getGuiViewType() == 2) {
                owner = row.getOwnerId();
                assertFalse("a second title row for " + owner, groups.containsKey(owner));
                groups.put(owner, new ArrayList<>());
            } else if (row.getGuiViewType() == 0) {
                assertEquals("row " + row.getId() + " under the title of " + owner, owner, row.getOwnerId());
                groups.get(owner).add(row.getId());
            }
        }
        return groups;
    }

    private static Notification push(String id, String ownerId, String ownerInfo, long updated) {
        Notification n = new Notification();
        n.setId(id);
        n.setOwnerId(ownerId);
        n.setOwnerInfo(ownerInfo);
        n.setUpdated(updated);
        return n;
    }
}
