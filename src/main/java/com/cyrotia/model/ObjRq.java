package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * A sync request: what to do (push, pull, del, clone), for which groups of objects, in which
 * language and since which stamp.
 */
public class ObjRq {

	public static enum CMD {
		push, pull, del, clone
	}

	private CMD cmd;
	private List<ObjGr> groups;
	private Language lang;
	private long stamp;

	public CMD getCmd() {
		return cmd;
	}

	public void setCmd(CMD cmd) {
		this.cmd = cmd;
	}

	/**
	 * Never null: an empty list is created on first access, so groups can be added to it.
	 */
	public List<ObjGr> getGroups() {
		if (groups == null) {
			groups = new ArrayList<ObjGr>();
		}
		return groups;
	}

	public void setGroups(List<ObjGr> groups) {
		this.groups = groups;
	}

	public void setLang(Language lang) {
		this.lang = lang;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}
}
