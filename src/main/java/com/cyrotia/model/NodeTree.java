package com.cyrotia.model;

/**
 * A node of the content tree as the sync service sends it: its id, destination and title.
 */
public class NodeTree {

	private String id;
	private String destinationId;
	private String title;

	public String getId() {
		return id;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public String getTitle() {
		return title;
	}
}
