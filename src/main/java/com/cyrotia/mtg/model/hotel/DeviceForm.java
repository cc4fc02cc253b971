package com.cyrotia.mtg.model.hotel;

/**
 * Request body that registers a device by its id.
 */
public class DeviceForm {

	private String deviceId;

	public DeviceForm(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
