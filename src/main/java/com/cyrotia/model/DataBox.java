package com.cyrotia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a sync call carries: the request and the boxed objects, with the stamp of the data.
 */
public class DataBox {

	private ObjRq objRequest;
	private List<ObjBox> objects;
	private long stamp;

	public ObjRq getObjRequest() {
		return objRequest;
	}

	public void setObjRequest(ObjRq objRequest) {
		this.objRequest = objRequest;
	}

	/**
	 * Never null: an empty list is created on first access.
	 */
	public List<ObjBox> getObjects() {
		if (objects == null) {
			objects = new ArrayList<ObjBox>();
		}
		return objects;
	}

	public void setObjects(List<ObjBox> objects) {
		this.objects = objects;
	}

	public long getStamp() {
		return stamp;
	}

	public void setStamp(long stamp) {
		this.stamp = stamp;
	}
}
