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

import stubs.backend.BackendServer;

/**
 * Notification history (jobs, hotel guest area II): the history screen lists the hotels' notifications
 * grouped by hotel, a header per hotel followed by that hotel's notifications, newest first; the first
 * open fetches the notifications of the hotels the guest follows from the backend.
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
        // two pushes of another hotel came in earlier
        long now = System.currentTimeMillis();
        FirebaseService.saveNotificationHistory(push("lodge-1", LODGE, "Lake Lodge", now - 60000));
        FirebaseService.saveNotificationHistory(push("lodge-2", LODGE, "Lake Lodge", now - 30000));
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
        HotelInfoNotificationsHistoryActivity screen = open();

        Map<String, List<String>> groups = groups(screen.notifications);
        assertTrue(groups.toString(), groups.containsKey(HARBOUR));
        assertEquals(groups.toString(), "[n_welcome]", groups.get(HARBOUR).toString());
        assertEquals(2, groups.size());
    }

    @Test
    public void tappingAHotelsHeaderFoldsOnlyThatHotel() throws Exception {
        HotelInfoNotificationsHistoryActivity screen = open();

        screen.onViewTextChosen(null, "2:" + LODGE + ":0:x");

        for (Object o : screen.notifications) {
            NotificationHistoryData row = (NotificationHistoryData) o;
            if (row.getGuiViewType() == 0) {
                assertEquals(row.getOwnerId(), !LODGE.equals(row.getOwnerId()), row.isExpanded());
            }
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
     * The rows as the screen lists them: each header (view type 0) starts a hotel's group, and every
     * notification row after it must belong to that hotel.
     */
    private static Map<String, List<String>> groups(List<?> rows) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        String owner = null;
        for (Object o : rows) {
            NotificationHistoryData row = (NotificationHistoryData) o;
            if (row.getGuiViewType() == 0) {
                owner = row.getOwnerId();
                assertFalse("a second header for " + owner, groups.containsKey(owner));
                groups.put(owner, new ArrayList<>());
            } else {
                assertEquals("row " + row.getId() + " under the header of " + owner, owner, row.getOwnerId());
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
