/*
 * Wraps a Notification with an id, a timestamp and a seen flag. The setters assign fields
 * directly, and markUnseen sets seen to false; seen stays null until something sets it.
 */
package app.hotels.filter;

import com.cyrotia.model.Notification;

public final class NotificationItem {
    public Boolean seen;
    public Long id;
    public Long timestamp;
    public Notification notification;

    public final void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final Notification getNotification() {
        return notification;
    }

    public final void setNotification(Notification notification) {
        this.notification = notification;
    }

    public final void markUnseen() {
        this.seen = false;
    }
}
