package com.graphhopper.routing;

/**
 * The app's navigator (ControllerRegistry.navigationManager) as told to switch the partner's mode:
 * it gets the command ("setPartnerInAlterMode", "setPartnerInBaseMode").
 */
public interface PartnerModeListener {
    void onCommand(String command);
}
