package app.gatekeeper;

import java.util.concurrent.ConcurrentHashMap;

public final class GateKeeperStore {

    /**
     * Two-level map of gatekeepers. ConcurrentHashMap rejects null keys and values at both levels.
     */
    public final ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> gateKeepers;

    /**
     * Contains general structure of the store for managing data for Gatekeeper component.
     */
    public GateKeeperStore() {
        super();
        gateKeepers = new ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>();
    }
}
