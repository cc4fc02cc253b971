package com.cyrotia.model;

import com.cyrotia.model.data.Rlist;

/**
 * A group of objects a sync request is about: the user's own (USR), common (CMN), private (PRV),
 * of a destination (DST) or of a hotel (HTL) with its id, optionally narrowed by a list request.
 */
public class ObjGr {

	public static enum GROUP {
		USR, CMN, PRV, DST, HTL
	}

	private String id;
	private GROUP group;
	private long stamp;
	private Rlist rlist;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GROUP getGroup() {
		return group;
	}

	public void setGroup(GROUP group) {
		this.group = group;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}

	public Rlist getRlist() {
		return rlist;
	}

	public void setRlist(Rlist rlist) {
		this.rlist = rlist;
	}
}
