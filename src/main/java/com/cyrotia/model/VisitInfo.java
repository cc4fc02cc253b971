package com.cyrotia.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A registered visit: when (milliseconds), at which partner, table and event, and who came. A new
 * visit gets a fresh id.
 */
public class VisitInfo {

	private String id;
	private long timestamp;
	private String partnerId;
	private String table;
	private String eventName;
	private List<Visitor> visitors;

	public VisitInfo(long timestamp, String partnerId, ArrayList<Visitor> visitors) {
		this.id = UUID.randomUUID().toString();
		this.timestamp = timestamp;
		this.partnerId = partnerId;
		this.visitors = visitors;
	}

	public String getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public List<Visitor> getVisitors() {
		return visitors;
	}
}
