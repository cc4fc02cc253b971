package com.cyrotia.model;

/**
 * Whether an object is new on the device or in step with the server.
 */
public enum SyncStatus {
	New, Sync
}
