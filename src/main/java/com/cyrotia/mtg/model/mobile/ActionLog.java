package com.cyrotia.mtg.model.mobile;

/**
 * Records that the user did something (objectAction) with an object (objecttype, objectId) at a
 * time (date, in milliseconds).
 */
public class ActionLog {

	public static enum ObjectType {
		Node
	}

	public static enum ObjectAction {
		Open
	}

	private long date;
	private String objectId;
	private ObjectType objecttype;
	private ObjectAction objectAction;

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public ObjectType getObjecttype() {
		return objecttype;
	}

	public void setObjecttype(ObjectType objecttype) {
		this.objecttype = objecttype;
	}

	public ObjectAction getObjectAction() {
		return objectAction;
	}

	public void setObjectAction(ObjectAction objectAction) {
		this.objectAction = objectAction;
	}
}
