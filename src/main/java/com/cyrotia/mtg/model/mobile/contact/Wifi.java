package com.cyrotia.mtg.model.mobile.contact;

import java.util.List;

import wifimodel.InetConnection;

/**
 * A Wi-Fi network offered at a place: its name and key, how it is joined (confwifi), how it is
 * configured (conftype), the provider and the internet connections behind it.
 */
public class Wifi {

	public static enum CONFTYPE {
		NONE, SELECT
	}

	public static enum CONNWIFI {
		FREE, PASSWD
	}

	private String id;
	private String name;
	private String wkey;
	private CONFTYPE conftype;
	private CONNWIFI confwifi;
	private String providerId;
	private List<InetConnection> inetConns;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWkey() {
		return wkey;
	}

	public void setWkey(String wkey) {
		this.wkey = wkey;
	}

	public CONFTYPE getConftype() {
		return conftype;
	}

	public void setConftype(CONFTYPE conftype) {
		this.conftype = conftype;
	}

	public CONNWIFI getConfwifi() {
		return confwifi;
	}

	public void setConfwifi(CONNWIFI confwifi) {
		this.confwifi = confwifi;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public List<InetConnection> getInetConns() {
		return inetConns;
	}

	public void setInetConns(List<InetConnection> inetConns) {
		this.inetConns = inetConns;
	}
}
