package com.graphhopper.routing;

/**
 * The app's navigator (ControllerRegistry.navigationManager) as told about chat changes: it gets
 * the name of the event ("newMessage", "roomPrivateKeyOrHotelsChanged").
 */
public interface NavigationManager {
    void notifyEvent(String event);
}
