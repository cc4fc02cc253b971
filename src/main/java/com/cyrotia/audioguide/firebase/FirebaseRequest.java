package com.cyrotia.audioguide.firebase;

/**
 * Body of the push registration / (un)subscription calls: the device, its FCM token and the
 * owner whose channel is meant.
 */
public class FirebaseRequest {
    private String deviceOS;
    private String deviceToken;
    private String previousDeviceToken;
    private String deviceCode;
    private String ownerId;
    private String language;

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPreviousDeviceToken(String previousDeviceToken) {
        this.previousDeviceToken = previousDeviceToken;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
