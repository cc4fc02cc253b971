package com.cyrotia.audioguide.data.hotels;

/**
 * Reply of the anonymous registration and partner calls: the session token and user id.
 */
public class TokenHolder {
    private String token;
    private String userId;
    private String auxiliaryData;
    private QRResponseDataHolder downloadPartners;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuxiliaryData() {
        return auxiliaryData;
    }

    public void setAuxiliaryData(String auxiliaryData) {
        this.auxiliaryData = auxiliaryData;
    }

    public QRResponseDataHolder getDownloadPartners() {
        return downloadPartners;
    }
}
