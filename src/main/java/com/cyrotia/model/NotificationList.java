/*
 * Holds one list; getNotifications returns null when it was never set.
 */
package com.cyrotia.model;

import java.util.List;

/**
 * Response holding notifications.
 */
public class NotificationList {

	private List<Notification> notifications;

	public List<Notification> getNotifications() {
		return notifications;
	}
}
