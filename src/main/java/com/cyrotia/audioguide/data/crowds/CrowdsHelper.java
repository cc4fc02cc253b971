package com.cyrotia.audioguide.data.crowds;

/**
 * Whether the crowds layer (other visitors around) is shown on the route map.
 */
public final class CrowdsHelper {

    private static final CrowdsHelper INSTANCE = new CrowdsHelper();

    private boolean crowdsActive;

    private CrowdsHelper() {
    }

    public static CrowdsHelper getInstance() {
        return INSTANCE;
    }

    public void setCrowdsAcive(boolean active) {
        crowdsActive = active;
    }
}
