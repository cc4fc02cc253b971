package app.hotels.filter;

import com.cyrotia.model.Notification;

import java.util.List;

/**
 * Reply of the notification history request (/rest/notifications/getall), read with Gson: the
 * notifications newer than the requested timestamp. HttpRequestHelper stores them in the push
 * history, from which the history screen lists them.
 */
public final class NotificationsResponse {
    private List<Notification> notifications;

    public List<Notification> getNotifications() {
        return notifications;
    }
}
