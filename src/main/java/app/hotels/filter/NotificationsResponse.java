package app.hotels.filter;

/**
 * Reply of the notification history request (/rest/notifications/getall), read with Gson. The
 * history screen only checks that a reply arrived and then lists what PushHistoryDB holds, so no
 * field of the reply is read.
 */
public final class NotificationsResponse {
}
