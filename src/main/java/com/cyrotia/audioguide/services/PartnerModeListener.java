package com.cyrotia.audioguide.services;

/**
 * A navigation manager that switches between the partner's base and alternative content when
 * FirebaseService sends "setPartnerInAlterMode" or "setPartnerInBaseMode".
 */
public interface PartnerModeListener {
    void onCommand(String command);
}
